/*
 * Aggregates performance statistics from PMonitorMessages into one report buffer per WAS instance
 * and periodically appends them to comma-separated log files. handlePMonitorMessage adds a
 * message's transaction and SQL statistics to its instance's buffer, then flushes that buffer when
 * more than bufferFlushIntervalInMillis has passed since its last flush. A flush writes a tx file
 * and an sql file under a directory named for the current day and then clears the buffer. init
 * must run first, since it creates the buffer manager and fills in defaults.
 */
package brariza.framework.admin.pmonitor.internal;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.core.util.BaseUtils;

public class PMonitorMessageFileWriter extends PMonitorMessageHandler {

	private PReportBufferManager reportBufferMgr;

	private String plogDirectory;
	
	/**
	 * 0 means unset; init replaces it with 60000 ms.
	 */
	private long bufferFlushIntervalInMillis;
	
	public void init() {
		
		this.reportBufferMgr = new PReportBufferManager();
		
		// Without a configured directory, logs go to the framework home followed by /log.
		this.plogDirectory = ((this.plogDirectory == null) ? 
				new StringBuffer(String.valueOf(BaseUtils.getFwkHome())).append("/log").toString() 
				: this.plogDirectory);
		
		this.bufferFlushIntervalInMillis = 
			((this.bufferFlushIntervalInMillis == 0) ? 
				60000L
				: this.bufferFlushIntervalInMillis);

		(new File(this.plogDirectory)).mkdirs();
	}

	public void destroy() {
	}
	
	/**
	 * Example: directory /fwk/log, day yyyyMMdd, instance inst1 and type 'T' give
	 * /fwk/log/yyyyMMdd/inst1_tx.log. Type 'S' gives _sql, and any other code gives NN. Files are
	 * opened in append mode.
	 */
	private Writer getLogFileWriter(String yyyymmdd, String wasInstanceId, int type) throws IOException {
		File f = new File(new StringBuffer(String.valueOf(this.plogDirectory)).append("/")
								.append(yyyymmdd).append("/")
								.append(wasInstanceId).append("_")
								.append((type == 'T' ? "tx" 
										: (type == 'S' ? "sql" : "NN"))).append(".log")
								.toString());
		try {
			return new BufferedWriter(new FileWriter(f, true));
		}
		catch(FileNotFoundException e) {
			// A missing day directory makes FileWriter throw FileNotFoundException, so the
			// directories are created and the open is retried once.
			f.getParentFile().mkdirs();
			return new BufferedWriter(new FileWriter(f, true));
		}
	}
	
	private void writeToLogFile(String yyyymmdd, String wasInstanceId, PReportBuffer reportBuffer, int type) throws IOException {
		Writer out = null;
		int subBufferCount = 0, entryCount = 0;
		try {
			out = this.getLogFileWriter(yyyymmdd, wasInstanceId, type);

			HashMap reportBufferMap = null;
			if ( type == 'T' ) {
				reportBufferMap = reportBuffer.getTxReportBuffer();
			}
			else if ( type == 'S' ) {
				reportBufferMap = reportBuffer.getSqlReportBuffer();
			}
			else {
				// Any other type code writes nothing but still opens, and so creates, the file.
				reportBufferMap = new HashMap();
			}

			PStatsReportEntry reportEntry;
			String datetime12;
			Iterator iter = reportBufferMap.values().iterator();
			Iterator iter2;
			HashMap subBuffer;
			// Each line has the form id,datetime12,totalTime,totalCount,maxTime,minTime, with one
			// line per datetime key of each sub-buffer.
			while (iter.hasNext()) {
				subBuffer =	(HashMap)iter.next();
				subBufferCount++;

				iter2 = subBuffer.keySet().iterator();
				while( iter2.hasNext() ) {
					datetime12 = (String) iter2.next();
					entryCount++;

					reportEntry = (PStatsReportEntry)subBuffer.get(datetime12);
					// Entries with no calls write no line but are still counted in entryCount.
					if( reportEntry.totalCount == 0 ) {
						continue;
					}
					
					//id
					out.write( reportEntry.id );
					out.write(',');
					
					//datetime
					out.write(datetime12); 
					out.write(',');

					//total time used
					out.write(String.valueOf( reportEntry.totalTime ));
					out.write(',');

					//total count used
					out.write(String.valueOf( reportEntry.totalCount ));
					// The untouched sentinels Long.MIN_VALUE for max and Long.MAX_VALUE for min
					// are written as 0.
					out.write(',');

					//max time  used
					out.write(String.valueOf( (reportEntry.maxTime == Long.MIN_VALUE ? 0L : reportEntry.maxTime )));
					out.write(',');

					//min time used
					out.write(String.valueOf( (reportEntry.minTime == Long.MAX_VALUE ? 0L : reportEntry.minTime )));
					out.write('\n');
				}
			}
			if( this.log.isDebugEnabled() ) {
				this.log.debug(
					new StringBuffer("Write To PLog file. subBuffer size=").append(subBufferCount).
					append(", Entries size =").append(entryCount).toString());
			}
		}
		finally {
			// Closing in finally flushes the BufferedWriter and releases the file even when a
			// write fails partway.
			if( out != null ) { out.close(); }
		}
	}
	private void addToReportBuffer(String wasInstanceId, String datetime, HashMap txStatsMap, HashMap sqlStatsMap) {
		PReportBuffer reportBuffer = this.reportBufferMgr.getReportBuffer(wasInstanceId);
		reportBuffer.addToTxReportBuffer(datetime, txStatsMap);
		reportBuffer.addToSqlReportBuffer(datetime, sqlStatsMap);
	}
	
	private void checkIntervalAndFlushBuffer(String wasInstanceId) {
		PReportBuffer reportBuffer = this.reportBufferMgr.getReportBuffer(wasInstanceId);
		long current = System.currentTimeMillis();
		// The comparison is strictly greater. With the default 60000 ms, a message exactly 60000
		// ms after the last flush does not flush, and one 60001 ms after does.
		if( (current - reportBuffer.getLastFlushTime()) > this.bufferFlushIntervalInMillis ) {

			// write to log file(s)
			String todayYYYYMMDD = new SimpleDateFormat("yyyyMMdd").format(new Date(current));
			// The day comes from the flush time, not from the entries, so statistics buffered
			// before midnight and flushed after it land in the new day's directory. Errors are
			// logged, and the buffer is cleared whether or not writing succeeded.
			try {
				this.writeToLogFile(todayYYYYMMDD, wasInstanceId, reportBuffer, 'T');
				this.writeToLogFile(todayYYYYMMDD, wasInstanceId, reportBuffer, 'S');
			}
			catch(Exception e) {
				this.log.error(
						new StringBuffer("Error during write plog message (")
							.append(todayYYYYMMDD).append(",")
							.append(wasInstanceId).append(")")
							.toString(), e);
			}

			// reset report buffer
			reportBuffer.clearReportEntries(current);
		}
	}

	public void handlePMonitorMessage(PMonitorMessage pMonMsg) {
		// Adding before the interval check means the triggering message's statistics are part of
		// the flush it causes.
		this.addToReportBuffer(pMonMsg.getWasInstanceId(), pMonMsg.getStartTimeDt(), pMonMsg.getTxReportMap(), pMonMsg.getSqlReportMap());
		this.checkIntervalAndFlushBuffer(pMonMsg.getWasInstanceId());
	}
	
	public long getBufferFlushIntervalInMillis() {
		return bufferFlushIntervalInMillis;
	}

	public void setBufferFlushIntervalInMillis(long bufferFlushIntervalMillis) {
		this.bufferFlushIntervalInMillis = bufferFlushIntervalMillis;
	}

	public String getPlogDirectory() {
		return plogDirectory;
	}

	public void setPlogDirectory(String plogDirectory) {
		this.plogDirectory = plogDirectory;
	}
}
