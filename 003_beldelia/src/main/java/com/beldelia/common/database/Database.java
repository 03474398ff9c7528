package com.beldelia.common.database;

import com.beldelia.common.srjson.SRJson;
import com.beldelia.common.utils.CallResult;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRCloser;
import com.beldelia.common.utils.Utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public abstract class Database {

	public Connection conn;

	public String name = "";
	public String strippedName = "";
	public String connectionString = "";
	protected volatile boolean connected = false;
	public String connectionError = "";
	public volatile SRQueryQueue queue;
	public boolean readOnly = false;

	abstract QueryResult execute(SRQuery query);

	abstract QueryResult batch(SRQueryBatch query);

	public abstract QueryResult executeBlocked(String query, Object... values);

	public abstract boolean queue(SRQuery query);

	public abstract boolean queue(SRQueryBatch query);

	public abstract CallResult connect();

	public abstract QueryResult executeStructuralQuery(String query);

	public abstract boolean log(String text);

	public boolean close() {
		connected = false;
		if (queue != null) {
			queue.dispose();
		}
		if (conn == null) {
			return false;
		}
		try {
			conn.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	public String strippedName() {
		return Utils.sanitize(name);
	}

	protected void bindParameters(PreparedStatement ps, Object[] values) throws SQLException {
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			int idx = i + 1;

			if (v == null) {
				ps.setString(idx, "");
				continue;
			}

			if (v instanceof Integer) {
				ps.setInt(idx, (Integer) v);
			} else if (v instanceof Long) {
				ps.setLong(idx, (Long) v);
			} else if (v instanceof Byte) {
				ps.setByte(idx, (Byte) v);
			} else if (v instanceof Double || v instanceof Float) {
				ps.setDouble(idx, ((Number) v).doubleValue());
			} else {
				String s = String.valueOf(v);

				if (s.contains("\u0000")) {
					s = s.replace("\u0000", "");
				}

				ps.setString(idx, s);
			}
		}
	}

	public QueryResult select(final String query, Object... values) {
		final QueryResult qr = new QueryResult();
		qr.query = query;
		try {
			PreparedStatement s = conn.prepareStatement(query);
			qr.statement = s;
			bindParameters(s, values);
			qr.rst = s.executeQuery();
			qr.error = false;
		} catch (Exception ex) {
			ex.printStackTrace();
			qr.errorMessage = ex.getMessage();
			System.err.println(qr.errorMessage);
			qr.close();
			qr.error = true;
		}
		return qr;
	}

	public synchronized void select(SRQuery query, DBSelect listener) {
		QueryResult qr = select(query.query, query.values);

		try {
			listener.completed(qr);
		} catch (Exception ex) {
		}

		qr.close();
		qr = null;
	}

	public synchronized GenericTable getData(final String query, Object... values) {
		final QueryResult qResult = select(query, values);
		final GenericTable table = new GenericTable();
		table.query = query;
		if (qResult.error) {
			qResult.close();
			return table.setError(qResult.errorMessage);
		}
		final CallResult result = table.setResultset(qResult.rst);
		qResult.close();

		if (result.error) {
			return table.setError(result.message);
		}

		return table;
	}

	public synchronized long selectID(String query, Object... values) {
		QueryResult qr = null;
		try {
			qr = select(query, values);
			if (qr.error) {
				return 0;
			}
			if (!qr.rst.next()) {
				return 0;
			}
			return qr.rst.getLong(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			return 0;
		} finally {
			SRCloser.close(qr);
			qr = null;
		}
	}

	public synchronized String selectAsJSON(final String query, Object... values) {
		final QueryResult qr = select(query, values);
		final SRJson json = qr.toJSON();
		qr.close();
		return json.toString();
	}

	public synchronized boolean doesExist(String query, Object... values) {
		QueryResult qr = null;
		try {
			qr = select(query, values);
			if (qr.error) {
				return false;
			}
			return qr.rst.next();
		} catch (Exception ex) {
			return false;
		} finally {
			SRCloser.close(qr);
			qr = null;
		}
	}

	public synchronized String getFirstString(String query, Object... values) {
		QueryResult qr = null;
		try {
			qr = select(query, values);
			if (qr.error) {
				Debugger.error(qr.errorMessage);
				return "";
			}
			if (!qr.rst.next()) {
				return "";
			}
			String res = qr.rst.getString(1);
			if (res == null) {
				return "";
			}
			return res;
		} catch (Exception ex) {
			Debugger.debug(ex);
			return "";
		} finally {
			if (qr != null) {
				qr.close();
			}
			qr = null;
		}
	}
}
