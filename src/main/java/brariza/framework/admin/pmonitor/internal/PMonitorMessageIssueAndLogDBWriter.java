/*
 * Persists each performance monitor message into four tables through one auto-commit connection
 * taken from the SQL manager's data source. handlePMonitorMessage drives the flow: it adds the
 * message's transaction and SQL totals into a top row keyed by a 12-character start-time prefix
 * and the instance id, overwrites the JVM memory and thread figures under the same key, then
 * batch-inserts every report entry whose average time exceeds its threshold into the transaction
 * or SQL issue table. Thresholds come from the issue filter manager, per entry id or by default.
 * Both collaborators must be injected through the setters before a message is handled; SQL errors
 * are logged, not rethrown.
 */
package brariza.framework.admin.pmonitor.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import brariza.framework.admin.pmonitor.IPMonitorIssueFilterManager;
import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.integration.db.ISqlManager;

/**
 * Writes performance monitor messages to the top, JVM log and issue tables.
 *
 */
public class PMonitorMessageIssueAndLogDBWriter extends PMonitorMessageHandler {

    /**
     * Supplies the data source from which handlePMonitorMessage opens a new connection for each
     * message; must be set before any message arrives.
     */
    private ISqlManager sqlManager;

    /**
     * Consulted for the default transaction and SQL thresholds and for per-id filters that replace
     * or disable the threshold.
     */
    private IPMonitorIssueFilterManager issueFilterManager;


    /**
     * Nothing to prepare; the handler only needs its two injected collaborators.
     */
    public void init() {}


    /**
     * No resources are held between messages, since each call opens and closes its own connection
     * and statements.
     */
    public void destroy() {}


    /**
     * Adds the message totals to the row keyed by MONITORING_DATETIME and WAS_INSTANCE_ID,
     * inserting the row if it does not exist yet.
     * @param con
     * @param pMonMsg
     */
    private void writeToTopTable(Connection con, PMonitorMessage pMonMsg)
            throws SQLException {

        PreparedStatement pstmtForTopUpdate, pstmtForTopInsert;
        // Initialised to null so the finally block compiles; when the insert is never prepared,
        // its close throws a NullPointerException that the empty catch absorbs.
        pstmtForTopInsert = pstmtForTopUpdate = null;

        // Only the first 12 characters of the start time form the key, so every message whose
        // start time shares that prefix adds into one row; a shorter start time throws
        // StringIndexOutOfBoundsException, which the SQLException catch below does not handle.
        String datetime12 = pMonMsg.getStartTimeDt().substring(0, 12);

        try {
            // Totals are added to what is stored, not replaced: a stored TOTAL_TX_COUNT of 40 plus
            // a message with 10 gives 50.
            pstmtForTopUpdate = con
                    .prepareStatement("UPDATE SKF_PMONITOR_TOP SET "
                            + "TOTAL_TX_COUNT=TOTAL_TX_COUNT+?, "
                            + "TOTAL_TX_TIME_MS=TOTAL_TX_TIME_MS+?, "
                            + "TOTAL_SQL_COUNT=TOTAL_SQL_COUNT+?, "
                            + "TOTAL_SQL_TIME_MS=TOTAL_SQL_TIME_MS+? "
                            + "WHERE MONITORING_DATETIME=? AND WAS_INSTANCE_ID=?");

            pstmtForTopUpdate.setInt(1, pMonMsg.getTxCount());
            pstmtForTopUpdate.setLong(2, pMonMsg.getTxTimeSumMillis());
            pstmtForTopUpdate.setInt(3, pMonMsg.getSqlCount());
            pstmtForTopUpdate.setLong(4, pMonMsg.getSqlTimeSumMillis());
            pstmtForTopUpdate.setString(5, datetime12);
            pstmtForTopUpdate.setString(6, pMonMsg.getWasInstanceId());

            int updateCount = pstmtForTopUpdate.executeUpdate();

            // The update and the fallback insert are separate auto-committed statements, so the
            // pair is not one atomic step.
            if (updateCount == 0) {
                pstmtForTopInsert = con
                        .prepareStatement("INSERT INTO SKF_PMONITOR_TOP "
                                + "(MONITORING_DATETIME, WAS_INSTANCE_ID, "
                                + "TOTAL_TX_COUNT, TOTAL_TX_TIME_MS, "
                                + "TOTAL_SQL_COUNT, TOTAL_SQL_TIME_MS) "
                                + "VALUES (?,?,?,?,?,?)");

                pstmtForTopInsert.clearParameters();

                pstmtForTopInsert.setString(1, datetime12);
                pstmtForTopInsert
                        .setString(2, pMonMsg.getWasInstanceId());
                pstmtForTopInsert.setInt(3, pMonMsg.getTxCount());
                pstmtForTopInsert.setLong(4, pMonMsg.getTxTimeSumMillis());
                pstmtForTopInsert.setInt(5, pMonMsg.getSqlCount());
                pstmtForTopInsert.setLong(6, pMonMsg.getSqlTimeSumMillis());

                pstmtForTopInsert.executeUpdate();
            }

            if (log.isDebugEnabled()) {
                log
                        .debug(new StringBuffer()
                                .append("SKF_PMONITOR_TOP table updated/inserted. [datetime=")
                                .append(datetime12).append(", was=")
                                .append(pMonMsg.getWasInstanceId())
                                .append(", TxCount=")
                                .append(pMonMsg.getTxCount())
                                .append(", TxTimeSum=")
                                .append(pMonMsg.getTxTimeSumMillis())
                                .append(", SqlCount=")
                                .append(pMonMsg.getSqlCount())
                                .append(", SqlTimeSum=")
                                .append(pMonMsg.getSqlTimeSumMillis()).append(
                                        "]").toString());
            }
        }
        catch (SQLException e) {
            // The failure is logged and swallowed, so handlePMonitorMessage still goes on to the
            // JVM log and issue tables.
            log.error("Error on write SKF_PMONITOR_TOP Table.", e);

        }
        finally {
            // Each close has its own try so a failure on the first never skips the second.
            try {
                pstmtForTopUpdate.close();
            }
            catch (Exception e) {
                ;
            }
            try {
                pstmtForTopInsert.close();
            }
            catch (Exception e) {
                ;
            }
        }
    }


    /**
     * Overwrites the JVM figures of the row keyed by MONITORING_DATETIME and WAS_INSTANCE_ID,
     * inserting the row if it does not exist yet.
     * @param con
     * @param pMonMsg
     * @throws SQLException
     */
    private void writeToJvmLog(Connection con, PMonitorMessage pMonMsg)
            throws SQLException {

        PreparedStatement pstmtForJvmLogUpdate, pstmtForJvmLogInsert;
        pstmtForJvmLogInsert = pstmtForJvmLogUpdate = null;

        // Same 12-character key as the top table, so the JVM row for a message is written under
        // the same key as its top-table row.
        String datetime12 = pMonMsg.getStartTimeDt().substring(0, 12);

        try {
            // Unlike the top table, these figures are set, not added, so the last message handled
            // for a key wins: heap used 300 and then 500 leaves 500 in the row.
            pstmtForJvmLogUpdate = con
                    .prepareStatement("UPDATE SKF_PMONITOR_JVM_LOG SET "
                            + "HEAP_MAX_BYTE=?, HEAP_COMMITTED_BYTE=?, HEAP_USED_BYTE=?, "
                            + "NON_HEAP_MAX_BYTE=?, NON_HEAP_COMMITTED_BYTE=?, NON_HEAP_USED_BYTE=?, "
                            + "TOTAL_THREAD_COUNT=? "
                            + "WHERE MONITORING_DATETIME=? AND WAS_INSTANCE_ID=?");

            pstmtForJvmLogUpdate.setLong(1, pMonMsg.getMemHeapMaxByte());
            pstmtForJvmLogUpdate.setLong(2, pMonMsg
                    .getMemHeapCommittedByte());
            pstmtForJvmLogUpdate.setLong(3, pMonMsg.getMemHeapUsedByte());
            pstmtForJvmLogUpdate.setLong(4, pMonMsg.getMemNonHeapMaxByte());
            pstmtForJvmLogUpdate.setLong(5, pMonMsg
                    .getMemNonHeapCommittedByte());
            pstmtForJvmLogUpdate.setLong(6, pMonMsg.getMemNonHeapUsedByte());
            pstmtForJvmLogUpdate.setLong(7, pMonMsg.getThreadCount());
            pstmtForJvmLogUpdate.setString(8, datetime12);
            pstmtForJvmLogUpdate.setString(9, pMonMsg.getWasInstanceId());

            int updateCount = pstmtForJvmLogUpdate.executeUpdate();

            // No row matched the key, so one is inserted with the same values, bound in the
            // insert's column order rather than the update's.
            if (updateCount == 0) {
                pstmtForJvmLogInsert = con
                        .prepareStatement("INSERT INTO SKF_PMONITOR_JVM_LOG "
                                + "(MONITORING_DATETIME, WAS_INSTANCE_ID, "
                                + " HEAP_MAX_BYTE, HEAP_COMMITTED_BYTE, HEAP_USED_BYTE, "
                                + " NON_HEAP_MAX_BYTE, NON_HEAP_COMMITTED_BYTE, NON_HEAP_USED_BYTE,"
                                + " TOTAL_THREAD_COUNT) "
                                + "VALUES (?,?,?,?,?,?,?,?,?)");

                pstmtForJvmLogInsert.setString(1, datetime12);
                pstmtForJvmLogInsert.setString(2, pMonMsg.getWasInstanceId());

                pstmtForJvmLogInsert
                        .setLong(3, pMonMsg.getMemHeapMaxByte());
                pstmtForJvmLogInsert.setLong(4, pMonMsg
                        .getMemHeapCommittedByte());
                pstmtForJvmLogInsert.setLong(5, pMonMsg
                        .getMemHeapUsedByte());
                pstmtForJvmLogInsert.setLong(6, pMonMsg
                        .getMemNonHeapMaxByte());
                pstmtForJvmLogInsert.setLong(7, pMonMsg
                        .getMemNonHeapCommittedByte());
                pstmtForJvmLogInsert.setLong(8, pMonMsg
                        .getMemNonHeapUsedByte());
                pstmtForJvmLogInsert.setLong(9, pMonMsg.getThreadCount());

                pstmtForJvmLogInsert.executeUpdate();
            }
            if (log.isDebugEnabled()) {
                log
                        .debug(new StringBuffer()
                                .append("SKF_PMONITOR_JVM_LOG table updated/inserted. [datetime=")
                                .append(datetime12).append(", was=")
                                .append(pMonMsg.getWasInstanceId())
                                .append(", heapCommitted=").append(
                                        pMonMsg.getMemHeapCommittedByte())
                                .append(", heapUsed=").append(
                                        pMonMsg.getMemHeapUsedByte())
                                .append(", nonHeapCommitted=").append(
                                        pMonMsg.getMemNonHeapCommittedByte())
                                .append(", nonHeapUsed=").append(
                                        pMonMsg.getMemNonHeapUsedByte())
                                .append(", threadCount=").append(
                                        pMonMsg.getThreadCount()).append(
                                        "]").toString());
            }

        }
        catch (SQLException e) {
            // Logged and swallowed like the top-table failure, so the issue tables are still
            // attempted.
            log.error("Error on write SKF_PMONITOR_JVM_LOG Table.", e);
        }
        finally {
            // Closing a statement that was never prepared raises NullPointerException, caught here
            // along with any SQLException.
            try {
                pstmtForJvmLogUpdate.close();
            }
            catch (Exception e) {
                ;
            }
            try {
                pstmtForJvmLogInsert.close();

            }
            catch (Exception e) {
                ;
            }
        }
    }


    /**
     * Binds one report entry to the nine insert parameters and queues it on the caller's batch
     * without executing it; totalCount must not be zero, since it is the divisor for the average,
     * and the only caller skips such entries.
     */
    private void _writeToIssueTable(PreparedStatement pstmt,
            String wasInstanceId, String fromTime, String toTime,
            PStatsReportEntry entry) throws SQLException {

        // Insert Statement : (ID, WAS_INSTANCE_ID, SECTION_FROM_DATETIME, SECTION_TO_DATETIME, TOTAL_COUNT, TOTAL_TIME_MS, AVG_TIME_MS, MAX_TIME_MS, MIN_TIME_MS)

        pstmt.setString(1, entry.id);
        pstmt.setString(2, wasInstanceId);
        pstmt.setString(3, fromTime);
        pstmt.setString(4, toTime);
        pstmt.setInt(5, entry.totalCount);
        pstmt.setLong(6, entry.totalTime);
        // The average is integer division and truncates: totalTime 1005 over totalCount 10 stores
        // 100.
        pstmt.setLong(7, entry.totalTime / entry.totalCount);
        pstmt.setLong(8, entry.maxTime);
        pstmt.setLong(9, entry.minTime);

        // Only queued; the row reaches the database when the caller calls executeBatch.
        pstmt.addBatch();
    }


    /**
     * Scans one report map, picks each entry's threshold, and queues a row for every entry whose
     * truncated average is strictly above it, flushing the batch along the way and once at the
     * end. typeTxSql receives the char 'T' or 'S' widened to int and is passed to the filter
     * lookup together with the entry id.
     */
    private void writeToIssueTable(int typeTxSql, String wasInstanceId,
            String fromTime, String toTime, HashMap report,
            long defaultThreshold, PreparedStatement pstmt)
            throws SQLException {

        StringBuffer debugString = null;

        // The buffer exists only when debug logging is on, and each later use sits behind the same
        // check.
        if (log.isDebugEnabled()) {
            debugString = new StringBuffer(128);
        }

        int insertCount = 0;
        Iterator iter = report.values().iterator();
        for (PStatsReportEntry entry; iter.hasNext();) {
            entry = (PStatsReportEntry) iter.next();
            // Entries with no calls are skipped, which also keeps the averages from dividing by
            // zero.
            if (entry.totalCount == 0)
                continue;

            long avgTime = entry.totalTime / entry.totalCount;
            // The default threshold holds when no filter exists for the id or the filter is
            // neither unwatch nor watch.
            long threshold = defaultThreshold;

            PMonitorIssueFilterManager.IssueFilterEntry filter = issueFilterManager
                    .getIssueFilter(typeTxSql, entry.id);

            if (filter != null) {
                if (filter.isUnwatch()) {
                    // No long average can exceed Long.MAX_VALUE, so an unwatched id is never
                    // written.
                    threshold = Long.MAX_VALUE;
                }
                else if (filter.isWatch()) {
                    // A watched id uses its own threshold in place of the default, whether higher
                    // or lower.
                    threshold = filter.thresholdForWatch;
                }

            }
            
            // Strictly greater: with threshold 100, an average of exactly 100 is not an issue
            // while 101 is.
            if (avgTime > threshold) {
                insertCount++;

                // The flush runs before the current entry is queued, so the first flush sends 99
                // rows and each later one 100; the remainder goes out after the loop.
                if (insertCount % 100 == 0) {
                    pstmt.executeBatch();
                }

                _writeToIssueTable(pstmt, wasInstanceId, fromTime, toTime,
                        entry);

                if (log.isDebugEnabled()) {
                    debugString.append(new StringBuffer().append(
                            "\n[Id=").append(entry.id).append(", was=")
                            .append(wasInstanceId).append(", avgTime=")
                            .append(avgTime).append(" threshold=").append(
                                    threshold).append("]").toString());

                }
            }

        }

        // Sends whatever is still queued; this call runs even when no entry qualified.
        pstmt.executeBatch();
        if (log.isDebugEnabled()) {
            // The count covers the rows sent by the flushes inside the loop and by this final one.
            log
                    .debug(new StringBuffer()
                            .append("The number of issued transaction/sql is ")
                            .append(insertCount)
                            .append(". list : ")
                            .append(debugString.toString()).toString());
        }

    }


    /**
     * Entry point for one message: opens a connection, writes the top and JVM rows, then the
     * transaction and SQL issue rows, and closes the statements and connection in finally.
     */
    public void handlePMonitorMessage(PMonitorMessage pMonMsg) {
        // Issue rows record the interval from the first 14 characters of the start and end times;
        // these substrings run before the try, so a shorter time string throws out of this method
        // instead of being logged.
        String fromTime = pMonMsg.getStartTimeDt().substring(0, 14);
        String toTime = pMonMsg.getEndTimeDt().substring(0, 14);

        Connection con;
        PreparedStatement pstmtForTx, pstmtForSql;
        con = null;
        pstmtForTx = pstmtForSql = null;

        try {
            con = sqlManager.getDataSource().getConnection();
            // Auto-commit makes each update, insert and batch commit on its own, so nothing is
            // rolled back across tables when a later step fails.
            if (!con.getAutoCommit()) con.setAutoCommit(true);

            // The top and JVM writes catch their own SQL errors, so a failure in either does not
            // stop the issue inserts.
            writeToTopTable(con, pMonMsg);
            writeToJvmLog(con, pMonMsg);

            // Each insert statement is prepared once per message and reused for every row and
            // batch of its table.
            pstmtForTx = con
                    .prepareStatement("INSERT INTO SKF_PMONITOR_TX_ISSUE (TRANSACTION_ID, WAS_INSTANCE_ID, "
                            + "SECTION_FROM_DATETIME, SECTION_TO_DATETIME, "
                            + " TOTAL_COUNT, TOTAL_TIME_MS, AVG_TIME_MS, MAX_TIME_MS, MIN_TIME_MS) "
                            + "VALUES (?,?,?,?,?,?,?,?,?)");

            pstmtForSql = con
                    .prepareStatement("INSERT INTO SKF_PMONITOR_SQL_ISSUE (SQL_ID, WAS_INSTANCE_ID, "
                            + "SECTION_FROM_DATETIME, SECTION_TO_DATETIME, "
                            + " TOTAL_COUNT, TOTAL_TIME_MS, AVG_TIME_MS, MAX_TIME_MS, MIN_TIME_MS) "
                            + "VALUES (?,?,?,?,?,?,?,?,?)");

            // issue filter type: 'T' for transactions, 'S' for SQL
            writeToIssueTable('T', pMonMsg
                    .getWasInstanceId(), fromTime, toTime, pMonMsg
                    .getTxReportMap(), issueFilterManager
                    .getDefaultThresholdForTx(), pstmtForTx);

            writeToIssueTable('S', pMonMsg
                    .getWasInstanceId(), fromTime, toTime, pMonMsg
                    .getSqlReportMap(), issueFilterManager
                    .getDefaultThresholdForSql(), pstmtForSql);

        }
        catch (Exception e) {
            // Any failure, including one from the filter manager, ends the issue writes for this
            // message, so an error in the transaction pass skips the SQL pass; it is logged and
            // the caller sees no exception.
            log.error("Error on write to the pmonitor issue or log Table.",
                    e);
        }
        finally {
            // Closed in reverse order of creation; a null left by an early failure throws inside
            // its own try and is ignored.
            try {
                pstmtForSql.close();
            }
            catch (Exception e) {
                ;
            }
            try {
                pstmtForTx.close();
            }
            catch (Exception e) {
                ;
            }
            try {
                con.close();
            }
            catch (Exception e) {
                ;
            }
        }
    }


    /**
     * @return Returns the issueFilterManager.
     */
    public IPMonitorIssueFilterManager getIssueFilterManager() {
        return issueFilterManager;
    }


    /**
     * @param issueFilterManager The issueFilterManager to set.
     */
    public void setIssueFilterManager(
            IPMonitorIssueFilterManager issueFilterManager) {
        // Replacing the manager changes the thresholds and filters applied to every later message.
        this.issueFilterManager = issueFilterManager;
    }


    /**
     * @return Returns the sqlManager.
     */
    public ISqlManager getSqlManager() {
        return sqlManager;
    }


    /**
     * @param sqlManager The sqlManager to set.
     */
    public void setSqlManager(ISqlManager sqlManager) {

        // Its data source provides the connection opened for each handled message.
        this.sqlManager = sqlManager;
    }



}
