/*
 * Collects SAP buffer and memory statistics through SAPTUNE_GET_SUMMARY_STATISTIC and turns them
 * into alerts. execute runs the buffer check, and that check reuses the same function result for a
 * nested memory check. So memory data is evaluated only after the buffer table has been read, and
 * it is marked unavailable otherwise. For each category, only the most severe buffer row raises an
 * alert. The memory areas become utilisation percentages that are compared against one shared
 * alert setting.
 */
package com.beldelia.server.sap.controller;

import com.sap.conn.jco.JCoTable;
import com.beldelia.common.data.Periods;
import com.beldelia.common.host.AlertSetting;
import com.beldelia.common.sap.rfc.SAPRFCFunction;
import com.beldelia.common.sap.rfc.SAPRFCFunctions;
import com.beldelia.common.utils.Debugger;
import com.beldelia.common.utils.SRDoubleParam;
import com.beldelia.common.utils.SRFileLogger;
import com.beldelia.common.utils.SRMaxAlert;
import com.beldelia.common.utils.Utils;
import com.beldelia.server.logs.AlertSettings;
import com.beldelia.server.sap.SAPRFCController;
import com.beldelia.server.system.SAPSystem;

import java.util.ArrayList;

public class SAPTune extends RFCCaller {

	/**
	 * Set from instance.system() in the constructor. Used for the log file line and the setting-67
	 * lookup.
	 */
	SAPSystem system;

	public SAPTune(SAPRFCController controller) {
		super("SAPTune", controller);
		// Both checks take their period lazily from SAP_BUFFER_HITRATIO.
		defineCheck("sap.buffers", "Buffer hit ratios and swaps", () -> Periods.SAP_BUFFER_HITRATIO.time);
		defineCheck("sap.memory", "SAP memory areas", () -> Periods.SAP_BUFFER_HITRATIO.time);
		system = instance.system();
	}

	@Override
	public boolean execute() {
		boolean collected = collectCheck("sap.buffers", "Buffer hit ratios and swaps evaluated.", this::_check);
		// A failed buffer collection also blocks the memory check, because the memory check runs
		// inside it.
		if (!collected) {
			checkUnavailable("sap.memory", "blocked", "SAP memory data is unavailable because buffer/statistics collection did not complete.");
		}
		return collected;
	}

	/**
	 * Marks the buffer check failed and memory unavailable, reports the state, and returns false
	 * so _check can return it directly.
	 */
	private boolean error(String error) {
		checkFailure(error);
		checkUnavailable("sap.memory", "blocked", "SAP memory data is unavailable: " + error);
		if (manager.reporting != null) {
			manager.reporting.state(instance, "saptune", "error", "SAPTune collection failed");
		}
		Debugger.error(error);
		return false;
	}

	private boolean _check() {
		SAPRFCFunction f = connector.function(SAPRFCFunctions.SAPTUNE_GET_SUMMARY_STATISTIC);
		// The function is read and checked before BUFFER_STATISTIC is enabled, then executed and
		// checked again.
		f.read();
		if (f.error) {
			return error("Cannot execute -" + f.errorText);
		}
		f.enableTables("BUFFER_STATISTIC");
		f.execute();
		if (f.error) {
			return error("Cannot execute -" + f.errorText);
		}

		JCoTable table = f.table("BUFFER_STATISTIC");
		if (table == null) {
			return error("Cannot read BUFFER_STATISTICS table");
		}

		if (manager.reporting != null) {
			manager.reporting.sapTune(instance, f);
		}

		AlertSetting settings = AlertSettings.get(instance, 66);
		AlertSetting swapSettings = AlertSettings.get(instance, 68);
		double tableHitRatio = 0;

		SRMaxAlert hitRatioMax = new SRMaxAlert();
		SRMaxAlert swapMax = new SRMaxAlert();

		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			// Truncated, so a ratio of 97.8 is compared as 97.
			long hitRatio = (long) table.getDouble("HITRATIO");
			long hit = table.getLong("HIT");
			long request = table.getLong("REQUEST");
			// Ordinary swaps and frame swaps are added together. For example, 3 and 2 give 5.
			long swap = table.getLong("SWAP") + table.getLong("SWAP_FRAME");
			String name = table.getString("NAME");

			// Taken from the first TABL or TABLP row that gives a non-zero value, computed as
			// USED_SPACE / AVAIL_SIZE * 100. For example, 300 / 400 gives 75.
			if (tableHitRatio == 0 && (name.equals("TABL") || name.equals("TABLP"))) {
				double availSize = table.getDouble("AVAIL_SIZE");
				tableHitRatio = table.getDouble("USED_SPACE") / availSize * 100.0;
			}

			if (swap > 0) {
				byte type = swapSettings.getType(swap);
				// A strictly higher type replaces the current maximum, so on ties the earlier row
				// is kept.
				if (type > swapMax.type) {
					swapMax.type = type;
					swapMax.source = name;
					swapMax.value = swap;
				}
			}

			// Rows with no requests or hits are skipped. getTypeReverse is used because low ratios
			// are the bad case.
			if (request > 0 && hit > 0) {
				byte type = settings.getTypeReverse(hitRatio);
				if (type > hitRatioMax.type) {
					hitRatioMax.type = type;
					hitRatioMax.source = name;
					hitRatioMax.value = hitRatio;
				}
			}
		}

		// At most one hit-ratio alert and one swap alert are raised per run.
		if (hitRatioMax.type > 0) {
			String message = "Buffer" + ":" + hitRatioMax.source;
			String description = "Buffer [" + hitRatioMax.source + "]" + " hitratio = " + hitRatioMax.value + " is below " + settings.get(hitRatioMax.type);
			manager.alerts.creator.queue(instance, hitRatioMax.type, settings.code, settings.name, message, description);
		}

		if (swapMax.type > 0) {
			String message = "Buffer" + ":" + swapMax.source;
			String description = "Buffer [" + swapMax.source + "]" + " used swap. Swap value = " + swapMax.value + ". " + "Check st02 for more information.";
			manager.alerts.creator.queue(instance, swapMax.type, swapSettings.code, swapSettings.name, message, description);
		}

		// Effectively final copy so the lambda can capture it.
		double hitRatio = tableHitRatio;
		collectCheck("sap.memory", "SAP memory areas evaluated.", () -> {
			checkMemory(f, hitRatio);
			return true;
		});

		return true;
	}

	private void checkMemory(SAPRFCFunction f, double tableHitRatio) {
		double pageArea = f.getDouble("PAGING_AREA.CURR_USED");
		double pageAreaSize = f.getDouble("PAGING_AREA.AREA_SIZE");
		// -1 marks an area whose size is zero, which avoids division by zero. For example, 50 used
		// of 200 gives 25.
		double pageAreaUse = pageAreaSize > 0 ? pageArea / pageAreaSize * 100.0 : -1;

		double roll = f.getDouble("ROLL_AREA.CURR_USED");
		double rollSize = f.getDouble("ROLL_AREA.AREA_SIZE");
		double rollUtil = rollSize > 0 ? roll / rollSize * 100.0 : -1;

		double heapUse = f.getDouble("HEAP_MEMORY_USAGE.USED");
		double heapAvail = f.getDouble("HEAP_MEMORY_USAGE.TOTAL");
		double heapUtil = heapAvail > 0 ? heapUse / heapAvail * 100.0 : -1;

		double extended = f.getDouble("EXTENDED_MEMORY_USAGE.ALLOCATED");
		double extended_avail = f.getDouble("EXTENDED_MEMORY_USAGE.TOTAL");
		double extendedUtil = extended_avail > 0 ? extended / extended_avail * 100.0 : -1;

		double extended2 = f.getDouble("EX_GLOB_MEM_USAGE.USED");
		double extended2_avail = f.getDouble("EX_GLOB_MEM_USAGE.TOTAL");
		double extendedUtil2 = extended2_avail > 0 ? extended2 / extended2_avail * 100.0 : -1;

		double shared = f.getDouble("SHR_OBJ_MEM_USAGE.ALLOC");
		double shared_avail = f.getDouble("SHR_OBJ_MEM_USAGE.FREE");
		// Shared use is measured against ALLOC + FREE. For example, 30 allocated and 70 free gives
		// 30.
		double sharedUti = shared + shared_avail > 0 ? shared / (shared + shared_avail) * 100.0 : -1;

		String m = "";
		m += "Memory Page:" + Utils.percentage(pageAreaUse);
		m += " Extended:" + Utils.percentage(extendedUtil);
		m += " Global:" + Utils.percentage(extendedUtil2);
		m += " Shared:" + Utils.percentage(sharedUti);
		m += " TableBuffer:" + Utils.percentage(tableHitRatio);
		m += " Roll Area :" + Utils.percentage(rollUtil);
		m += " Heap:" + Utils.percentage(heapUtil);

		SRFileLogger.logDaily("ST02-SAPTune", "RFC " + system.getCode() + " - " + m);

		ArrayList<SRDoubleParam> params = new ArrayList<>();
		params.add(new SRDoubleParam("Page Area", pageAreaUse));
		params.add(new SRDoubleParam("Roll Area", rollUtil));
		params.add(new SRDoubleParam("Extended Memory", extendedUtil));
		params.add(new SRDoubleParam("Extended Global Memory", extendedUtil2));
		params.add(new SRDoubleParam("Shared Objects", sharedUti));
		params.add(new SRDoubleParam("Table Buffer", tableHitRatio));
		params.add(new SRDoubleParam("Heap Memory", heapUtil));

		AlertSetting settings = AlertSettings.get(system, 67);
		for (SRDoubleParam p : params) {
			// Percentages are truncated to long before the threshold check. The -1 placeholders
			// are passed through as -1.
			byte type = settings.getType((long) p.value);
			if (type < 1) {
				continue;
			}
			String message = p.key + " usage is high";
			String desc = p.key + " usage is " + p.value;
			manager.alerts.creator.queue(instance, type, settings.code, settings.name, message, desc);
		}
	}
}
