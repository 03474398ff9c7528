package com.beldelia.common.srjson;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.beldelia.common.database.GenericTable;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

class SRJsonTest {

	private static final ObjectMapper JSON = new ObjectMapper();

	@Test
	void tableRowsAreValidJsonWithEscapedTextAndNumbersAsNumbers() throws Exception {
		String text = "q\"b\\s\nt\u0001 \u00e9\u4e2d\ud83d\ude00";
		GenericTable table = new GenericTable();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement s = c.createStatement()) {
			s.execute("create table t(txt text, n integer, r real, e text)");
			try (var ps = c.prepareStatement("insert into t values(?,?,?,null)")) {
				ps.setString(1, text);
				ps.setLong(2, 1234567890123L);
				ps.setDouble(3, 2.5);
				ps.executeUpdate();
			}
			table.setResultset(s.executeQuery("select * from t"));
		}
		JsonNode root = JSON.readTree(table.toJSON().toString());
		JsonNode row = root.get("rows").get(0);
		assertEquals(text, row.get("txt").asText());
		assertTrue(row.get("n").isIntegralNumber());
		assertEquals(1234567890123L, row.get("n").asLong());
		assertTrue(row.get("r").isDouble());
		assertTrue(row.get("e").isNull());
		assertTrue(root.get("columns").isArray());
		assertEquals(1, root.get("rowcount").asInt());
	}

	@Test
	void failedTableGivesTheErrorReply() throws Exception {
		JsonNode root = JSON.readTree(GenericTable.error("no \"table\"").toJSON().toString());
		assertFalse(root.get("success").asBoolean());
		assertEquals("no \"table\"", root.get("error").asText());
	}

	@Test
	void nodesBecomeObjectsArraysOrValues() throws Exception {
		SRJson json = new SRJson();
		SRJsonNode list = json.addArray("list");
		list.addToArray(new SRJsonNode("text")).parent.addToArray(new SRJsonNode(7));
		list.addToArray(new SRJsonNode()).add("a", 1).parent.add("b", true);
		json.addArray("empty");
		SRJsonNode named = json.addArray("named");
		named.addArray("F").addToArray(new SRJsonNode(null)).add("x", "y");
		json.add("obj").add("nan", Double.NaN);
		assertEquals("{\"list\":[\"text\",7,{\"a\":1,\"b\":true}],\"empty\":[],\"named\":{\"F\":[{\"x\":\"y\"}]},"
				+ "\"obj\":{\"nan\":null}}", json.toString());
		assertEquals(3, list.arraySize());
		assertNotNull(JSON.readTree(json.toString()));
	}
}
