/*
 * Tracks one instrumented request on the thread that constructs it. start() stamps the start time,
 * records baseline CPU and allocation totals and draws a log id, and complete() turns those totals
 * into differences, flags 5xx failures and then defers to Call.complete, so start must run before
 * complete. Calls made during the request go through addCall into callArray, and non-APPCall calls
 * are counted as remote. loadValues and asMap move the fields to and from maps keyed by the
 * integer codes in RequestMarshallerUtil. Several methods act on InstrumentManager's current
 * request rather than on this object.
 */
package com.zoho.instrument;

import com.zoho.instrument.memory.MemoryAllocation;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public class Request extends Call {

	/**
	 * sendHistogram compares the stored request type with WEB_REQUEST.ordinal(), so reordering
	 * these constants changes which stored ints count as web requests; loadValues defaults a
	 * missing type to 0, which is APP_REQUEST.
	 */
	public enum requestType {
		APP_REQUEST,
		WEB_REQUEST,
		SCHEDULE_REQUEST,
		INMEMORY_REQUEST
	};
	/**
	 * Shared by every Request in the JVM; each start() takes the next value, so the first request
	 * started gets log id 1.
	 */
	public static AtomicLong logCounter = new AtomicLong();
	private long memoryAllocated;
	private long cpuTime;
	private long iamId;
	private long userid;
	private long threadId;
	private long waitedTime;
	private long blockedTime;
	private long userCpuTime;
	private long waitedCount;
	private long blockedCount;
	private long bytesOut;
	private long sql_bytes_in;
	private long sql_bytes_out;
	private long bytesIn;
	private long customField1;
	private long logId;
	


	private int noOfRemoteCalls;
	private int _requestType;
	/**
	 * Stays -1 until a status is set; checkReqFailed treats -1 as not failed because it is below
	 * 500.
	 */
	private int responseStatus = -1;
	private int txn_timedout;

	private String ip;
	private String  port;
	private String url;
	private String reffererurl;
	private String chain;
	public boolean canBeInstrumented = true;
	
	private static Logger logger = Logger.getLogger(Request.class.getName());


	/**
	 * Once set to true it stays true, because markToSend returns early without writing when the
	 * flag is already set.
	 */
	boolean markedToSend = false;

	/**
	 * A configured size of 0 falls back to 100; the configuration lookup runs a second time to
	 * fetch a non-zero value.
	 */
	private int innerArraySize = Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE) == 0 ? 100 : Configuration.getFromConstantMap(Configuration.Constants.INNER_ARRAY_SIZE);
	private int outerArraySize = Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE) == 0 ? 100 : Configuration.getFromConstantMap(Configuration.Constants.OUTER_ARRAY_SIZE);
	
	/**
	 * Instance fields are initialised in textual order, so this line must stay below the two size
	 * fields or it would see both sizes as 0.
	 */
	public CallArray callArray = new CallArray(outerArraySize, innerArraySize);
	private CummulativeMap cummulativeMap = new CummulativeMap();

	private static ThreadMXBean tBean = ManagementFactory.getThreadMXBean();

	long oldCpuTime;

	long oldThreadBlockedCount;

	long noOfSameStateSeen;

	long oldWaitedCount;

	/**
	 * Running character count of the URL set through setURL, plus referrer URLs added through
	 * setReferrerURL on the thread's current request.
	 */
	public int currentDataSize;

	public static final Integer FAILED_STATUS = 1;

	public static final Integer HANGED_STATUS = 2;

	public static final Integer INCOMPLETE_STATUS = 3;

	public static final Integer HIGH_CPU_STATUS = 4;

	/**
	 * Captured at construction, so every CPU and allocation reading is for the constructing
	 * thread, even if start or complete runs on another thread.
	 */
	Thread currentThread = Thread.currentThread();

	/**
	 * Both switches are read once at class load from system properties named after this class, and
	 * each is true only when its property is "true", ignoring case.
	 */
	private static boolean memory_monitoring_disabled = Boolean.getBoolean(Request.class.getName() + ".disableMemMon");
	private static Boolean disableHistogram = Boolean.getBoolean(Request.class.getName() + ".disableHistogram");
	
	@Override
	public void start()	{
		startTime = System.currentTimeMillis();
		setStartTime(startTime);
		setCallType(ObjectMapper.getCodeForClass(Request.class));
		// The stored CPU and memory fields are still 0 here, so this first pass records the
		// thread's running totals as a baseline for complete().
		computeCpuTimeAndMemoryAllocated();
		this.setLogId(incrementAndGetLogId());
	}
	
	
	/**
	 * Returns -1 instead of a counter value if the increment throws.
	 */
	private long incrementAndGetLogId() {
		long value=0;
		try {
			value = logCounter.incrementAndGet();
		}catch(Throwable th) {
			value = -1;
		}
		return value;
	}


	// The first call stores the current totals, a later call turns them into the difference since then
	void computeCpuTimeAndMemoryAllocated()	{
		// Example: a thread CPU total of 1200 ms at start is stored as 1200; a total of 1450 ms at
		// complete becomes 1450 - 1200 = 250. getCpuTime clamps a negative stored value to 0
		// before the subtraction.
		setCpuTime(TimeUnit.NANOSECONDS.toMillis
				(tBean.getThreadCpuTime(currentThread.getId())) - getCpuTime());
		setUserCpuTime(TimeUnit.NANOSECONDS.toMillis
				(tBean.getThreadUserTime(currentThread.getId())) - getUserCpuTime());		
		// With memory monitoring disabled, memoryAllocated is never written and stays 0.
		if(! memory_monitoring_disabled){
			setMemoryAllocated(MemoryAllocation.getAllocatedBytes(currentThread.getId()) - getMemoryAllocated());
		}
	}


	public CummulativeMap getCummulativeMap() {
		return cummulativeMap;
	}



	public Iterator getRemoteCalls() {
		return callArray.iterator();
	}

	public String getIP() {
		return ip;
	}

	public String getPort() {
		return port;
	}

	public void setIP(String ip) {
		this.ip = ip;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	public int getNoOfRemoteCalls(){
		return noOfRemoteCalls;
	}


	/**
	 * Acts only as a latch: a false argument never clears an earlier true.
	 */
	private void markToSend(boolean status)	{
		if(markedToSend == true) {
			return;
		}
		markedToSend = status;
	}

	/**
	 * Any child call whose failure flag is positive marks the whole request failed. The call is
	 * validated before it is stored, so the stored call has already passed validateForConstants.
	 */
	public void addCall(Call call) {
			if (!(call instanceof APPCall)) {
				incrementNoOfRemoteCalls();
			}
			if (call.getISFailed() > 0) {
				setISFailed(FAILED_STATUS);
			}
			call.validateForConstants();
			callArray.add(call);
	}

	private void incrementNoOfRemoteCalls()	{
		this.noOfRemoteCalls = getNoOfRemoteCalls() + 1;
	}

	void setNoOfRemoteCalls(int noOfCalls) {
		this.noOfRemoteCalls = noOfCalls;
	}


	public void setRequestType(int requestType){
		this._requestType = requestType;
	}

	public int getRequestType(){
		return this._requestType;
	}

	public long getUserid() {
		return userid;
	}

	public int getResponseStatus() {
		return responseStatus;
	}
	public void setBytesIn(long bytesIn){
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(long bytesOut){
		this.bytesOut  = bytesOut;
	}

	public long getBytesIn(){
		return this.bytesIn;
	}

	public long getBytesOut(){
		return this.bytesOut; 	
	}

	public  String getURL() {
		return url;
	}
	
	public void setSQLBytesRead(long sqlBytesIn) {
		sql_bytes_in = sqlBytesIn;
	}

	public long getSQLBytesRead() {
		return sql_bytes_in;
	}
	public void setSQLBytesWritten(long sqlBytesOut) {
		sql_bytes_out = sqlBytesOut;
	}

	public long getSQLBytesWritten() {
		return sql_bytes_out;
	}
	public void addSQLBytesIn(long sqlBytesIn) {
		setSQLBytesRead(sqlBytesIn + getSQLBytesRead()); 
	}

	public void addSQLBytesOut(long sqlBytesOut) {
		setSQLBytesWritten(sqlBytesOut + getSQLBytesWritten()); 
	}

	public void setURL(String url){
		// Adjusts currentDataSize by the change in length. For example, replacing a 10-character
		// URL with a 25-character one adds 15. The new url must be non-null because its length is
		// read.
		int currentLength = getURL()==null ? 0: getURL().length();
		this.currentDataSize -= currentLength;
		this.currentDataSize += url.length();
		this.url = url;
	}

	public void setResponseStatus(int status){
		this.responseStatus = status;
	}

	public String getReffererURL() {
		return reffererurl;
	}

	/**
	 * The length is added to the thread's current request, which need not be this object; with no
	 * current request only the field on this object changes. When a current request exists, url
	 * must be non-null.
	 */
	public void setReferrerURL(String url){
		this.reffererurl = url;
		Request req = InstrumentManager.getCurrentRequest();
		if(req == null) {
			return;
		}
		req.currentDataSize += url.length(); 
	}

	public void setUserId(long userID){
		this.userid = userID;
	}
	
	public void setIAMId(long iamID){
		this.iamId = iamID;
	}
	
	public long getIAMId(){
		return this.iamId;
	}
	
	/**
	 * A negative stored value, such as a difference taken across a reset, is reported as 0;
	 * getUserCpuTime clamps the same way.
	 */
	public long getCpuTime() {
		return cpuTime < 0 ? 0 : cpuTime;
	}

	public void setCpuTime(long cpuTime) {
		this.cpuTime = cpuTime;
	}

	public long getUserCpuTime() {
		return  userCpuTime < 0 ? 0 : userCpuTime;
	}

	public void setUserCpuTime(long userCpuTime) {
		this.userCpuTime = userCpuTime;
	}

	public long getWaitedCount() {
		return  waitedCount;
	}

	public void setWaitedCount(long waitedCount) {
		this.waitedCount = waitedCount;
	}

	public long getBlockedCount() {
		return blockedCount;
	}
	public void setTxnTimedOut(int isTimedout) {
		this.txn_timedout = isTimedout;
	}
	public int getTxnTimedOut() {
		return txn_timedout;
	}
	public void setBlockedCount(long blockedCount) {
		this.blockedCount = blockedCount;
	}

	public long getWaitedTime() {
		return  waitedTime;
	}

	public void setWaitedTime(long waitedTime) {
		this.waitedTime = waitedTime;
	}

	public long getBlockedTime() {
		return blockedTime;
	}

	public void setBlockedTime(long blockedTime) {
		this.blockedTime = blockedTime;
	}

	public long getMemoryAllocated() {
		return memoryAllocated;
	}

	public void setMemoryAllocated(long allocatedMemory) {
		this.memoryAllocated = allocatedMemory;
	}

	public void setThreadID(long threadID){
		this.threadId = threadID;
	}
	
	public long getThreadID(){
		return this.threadId;
	}
	
	public void setReqChain(String chain){
		this.chain = chain;
	}
	
	public String getReqChain(){
		return this.chain;
	}	
	
	public void setCustomField1(long id){
		this.customField1 = id;
	}
	
	public long getCustomField1(){
		return this.customField1;
	}
	
	public void setLogId(long logId) {
		this.logId = logId;
	}
	
	public long getLogId() {
		return this.logId;
	}
	
	/**
	 * Integer keys shared by asMap and loadValues. Changing a code changes both the written and
	 * the read map layout, so the two must change together.
	 */
	static class RequestMarshallerUtil {
		public static final Integer USERID = 1;
		public static final Integer RESPONSE_STATUS = 2;
		public static final Integer REQ_URL = 3;
		public static final Integer CPUTIME = 11;
		public static final Integer USERCPUTIME = 12;
		public static final Integer WAITEDCOUNT = 13;
		public static final Integer BLOCKEDCOUNT = 14;
		public static final Integer WAITEDTIME = 15;
		public static final Integer BLOCKEDTIME = 16;
		public static final Integer THREADID = 17;
		public static final Integer IP = 18;
		public static final Integer PORT = 19;
		public static final Integer REQUEST_TYPE = 20;
		public static final Integer NO_OF_REMOTE_CALLS = 21;
		public static final Integer REFERRER_URL = 22;
		public static final Integer REQ_CHAIN = 23;
		public static final Integer THREAD_DUMP = 24;
		public static final Integer IAM_ID = 25;
		public static final Integer MEMORY_ALLOCATED = 26;
		public static final Integer BYTES_IN = 27;
		public static final Integer BYTES_OUT = 28;
		public static final Integer SQL_BYTES_IN = 29;
		public static final Integer SQL_BYTES_OUT = 30;
		public static final Integer TXN_TIMED_OUT = 31;
		public static final Integer CUSTOM_FIELD1 = 32;
		public static final Integer LOG_ID = 33;
	}

	@Override
	public void loadValues(Map map) {
		super.loadValues(map);
		
		this.setUserId(map.get(RequestMarshallerUtil.USERID) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.USERID).toString()));
		this.setResponseStatus(map.get(RequestMarshallerUtil.RESPONSE_STATUS) == null ? -1 : Integer.valueOf(map.get(RequestMarshallerUtil.RESPONSE_STATUS).toString()));
		// The URL value is cast to String and its length is read inside setURL.
		this.setURL((String)map.get(RequestMarshallerUtil.REQ_URL));
		this.setCpuTime(map.get(RequestMarshallerUtil.CPUTIME) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.CPUTIME).toString()));
		this.setUserCpuTime(map.get(RequestMarshallerUtil.USERCPUTIME) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.USERCPUTIME).toString()));
		this.setWaitedCount(map.get(RequestMarshallerUtil.WAITEDCOUNT) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.WAITEDCOUNT).toString()));
		this.setWaitedTime(map.get(RequestMarshallerUtil.WAITEDTIME) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.WAITEDTIME).toString()));
		this.setBlockedTime(map.get(RequestMarshallerUtil.BLOCKEDTIME) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BLOCKEDTIME).toString()));
		this.setBlockedCount(map.get(RequestMarshallerUtil.BLOCKEDCOUNT) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BLOCKEDCOUNT).toString()));
		this.setIP(map.get(RequestMarshallerUtil.IP) == null ? null : map.get(RequestMarshallerUtil.IP).toString());
		this.setPort(map.get(RequestMarshallerUtil.PORT) == null ? null : map.get(RequestMarshallerUtil.PORT).toString());
		this.setRequestType(map.get(RequestMarshallerUtil.REQUEST_TYPE) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.REQUEST_TYPE).toString()));
		this.setNoOfRemoteCalls(map.get(RequestMarshallerUtil.NO_OF_REMOTE_CALLS) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.NO_OF_REMOTE_CALLS).toString()));
		// setReferrerURL also updates the data size of the current thread's request, so loading on
		// a thread with an active request changes that request's counter.
		this.setReferrerURL(map.get(RequestMarshallerUtil.REFERRER_URL) == null ? "" : map.get(RequestMarshallerUtil.REFERRER_URL).toString());
		this.setReqChain(map.get(RequestMarshallerUtil.REQ_CHAIN) == null ? null : map.get(RequestMarshallerUtil.REQ_CHAIN).toString());
		this.setThreadID(map.get(RequestMarshallerUtil.THREADID) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.THREADID).toString()));
		this.setIAMId(map.get(RequestMarshallerUtil.IAM_ID) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.IAM_ID).toString()));
		this.setMemoryAllocated(map.get(RequestMarshallerUtil.MEMORY_ALLOCATED) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.MEMORY_ALLOCATED).toString()));
		this.setBytesIn(map.get(RequestMarshallerUtil.BYTES_IN) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BYTES_IN).toString()));
		this.setBytesOut(map.get(RequestMarshallerUtil.BYTES_OUT) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.BYTES_OUT).toString()));
		this.setSQLBytesRead(map.get(RequestMarshallerUtil.SQL_BYTES_IN) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.SQL_BYTES_IN).toString()));
		this.setSQLBytesWritten(map.get(RequestMarshallerUtil.SQL_BYTES_OUT) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.SQL_BYTES_OUT).toString()));
		this.setTxnTimedOut(map.get(RequestMarshallerUtil.TXN_TIMED_OUT) == null ? 0 : Integer.valueOf(map.get(RequestMarshallerUtil.TXN_TIMED_OUT).toString()));
		this.setCustomField1(map.get(RequestMarshallerUtil.CUSTOM_FIELD1) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.CUSTOM_FIELD1).toString()));
		this.setLogId(map.get(RequestMarshallerUtil.LOG_ID) == null ? 0 : Long.valueOf(map.get(RequestMarshallerUtil.LOG_ID).toString()));
	}

	@Override
	public Map<Object, Object> asMap() {
		// Writes the superclass entries first, then this class's codes. A null URL is written as
		// "", but a null referrer or chain is put into the map as null. CPU times go through the
		// clamping getters, so they are never negative.
		Map<Object, Object> requestMap = super.asMap();
		requestMap.put(RequestMarshallerUtil.USERID, getUserid());
		requestMap.put(RequestMarshallerUtil.REQUEST_TYPE, getRequestType());
		requestMap.put(RequestMarshallerUtil.RESPONSE_STATUS, getResponseStatus());
		requestMap.put(RequestMarshallerUtil.REQ_URL, getURL() == null ? "" : getURL());
		requestMap.put(RequestMarshallerUtil.CPUTIME, getCpuTime());
		requestMap.put(RequestMarshallerUtil.USERCPUTIME, getUserCpuTime());
		requestMap.put(RequestMarshallerUtil.WAITEDCOUNT, getWaitedCount());
		requestMap.put(RequestMarshallerUtil.WAITEDTIME, getWaitedTime());
		requestMap.put(RequestMarshallerUtil.BLOCKEDTIME, getBlockedTime());
		requestMap.put(RequestMarshallerUtil.THREADID, getThreadID());
		requestMap.put(RequestMarshallerUtil.REFERRER_URL, getReffererURL());
		requestMap.put(RequestMarshallerUtil.BLOCKEDCOUNT, getBlockedCount());
		requestMap.put(RequestMarshallerUtil.IAM_ID, getIAMId());
		requestMap.put(RequestMarshallerUtil.MEMORY_ALLOCATED, getMemoryAllocated());
		requestMap.put(RequestMarshallerUtil.REQ_CHAIN, getReqChain());
		requestMap.put(RequestMarshallerUtil.NO_OF_REMOTE_CALLS, getNoOfRemoteCalls());
		requestMap.put(RequestMarshallerUtil.BYTES_IN, getBytesIn());
		requestMap.put(RequestMarshallerUtil.BYTES_OUT, getBytesOut());
		requestMap.put(RequestMarshallerUtil.SQL_BYTES_IN, getSQLBytesRead());
		requestMap.put(RequestMarshallerUtil.SQL_BYTES_OUT, getSQLBytesWritten());
		requestMap.put(RequestMarshallerUtil.TXN_TIMED_OUT, getTxnTimedOut());
		requestMap.put(RequestMarshallerUtil.CUSTOM_FIELD1, getCustomField1());
		requestMap.put(RequestMarshallerUtil.LOG_ID, getLogId());
		return requestMap;
	}


	@Override
	public String toString() {
		return "Request URL : " + getURL() + " bytes in : "  + getBytesIn() + " bytes out : " + getBytesOut();
	}


	@Override
	public void complete() {
		computeCpuTimeAndMemoryAllocated();
		if(checkReqFailed()) {
			// markAsFailed marks the thread's current request, not necessarily this object.
			Request.markAsFailed();
		}
		super.complete();
	}


	/**
	 * Statuses 500 to 507 count as failed, except 503. For example, 502 gives true, while 503,
	 * 508, 404 and the default -1 give false.
	 */
	public boolean checkReqFailed() {
		return this.getResponseStatus()>=500 && this.getResponseStatus() !=503 && this.getResponseStatus() < 508;
	}

	/**
	 * Sets the send latch and the failed status on the current thread's request, and does nothing
	 * when there is none.
	 */
	static void markAsFailed() {

		Request req = InstrumentManager.getCurrentRequest();
		if(req == null) {
			return;
		}
		req.markToSend(true);
		req.setISFailed(Request.FAILED_STATUS);
	}
	
	/**
	 * Only web requests that are not marked failed add their URL and duration to the dispatcher; a
	 * null dispatcher or the disableHistogram property skips the call.
	 */
	static void sendHistogram(HistogramDispatcher dispatcher, Request request){
		if(dispatcher == null || disableHistogram || request.getRequestType() != Request.requestType.WEB_REQUEST.ordinal() ||  request.getISFailed() == Request.FAILED_STATUS){
			return;
		}
		dispatcher.add(request.getURL(), request.getDuration());
	}
	
	@Override
	public void addInCummulativeMap(){
		// Skips the call when request instrumentation is off, when no encrypted address gives a
		// destination, or when the thread has no current request; the last check also keeps
		// getChain from reading a null request.
		if(!InstrumentManager.instrumentRequestEnabled || getDestination() == null || InstrumentManager.getCurrentRequest() == null){
			return;
		}
		this.cummulativeMap.sendMetrics(getURL(),getStartTime(),getDuration());
		// Failure metrics are stamped at the end time, start plus duration, and carry whether the
		// status falls in the failed range.
		this.cummulativeMap.sendFailureMetrics(getChain(),getStartTime()+getDuration(),checkReqFailed());
		return;
	}
	
	@Override
	protected String getDestination(){
		// Builds the destination as the encrypted address, a '$' separator and this request's URL,
		// or returns null when no encrypted address is available.
		if(InstrumentManager.getEncryptedIpPort() == null){
			return null;
		}
		return InstrumentManager.getEncryptedIpPort() + '$' + this.getURL();
	}
	
	@Override
	protected String getChain() {
		// Reads the chain from the thread's current request, so callers must ensure that request
		// exists; the result has the form source$callType$destination, with an empty source when
		// no chain is set.
		Request req = InstrumentManager.getCurrentRequest();
		String source = "";
		if(req.getReqChain() != null) {
			source = req.getReqChain();
		}
		return source + '$' + getCallType() + '$' + getDestination();
	}
	
	@Override
	public void instrumentCompFailure(boolean isFailed) {
		// The failure outcome comes from checkReqFailed on this request's status. A "$f" or "$t"
		// suffix is appended to the chain, and a count of 1.0 is sent at the start time.
		Request req = InstrumentManager.getCurrentRequest();

		if (req == null || getDestination() == null) {
			return;
		}
		String chain = getChain();
		
		if(checkReqFailed()) { 
			sendCompFailureParams(chain+"$"+'f', this.getStartTime(), 1.0);
		}
		else {
			sendCompFailureParams(chain+"$"+"t", this.getStartTime(), 1.0);
		}
	}

	/**
	 * Setter for the public canBeInstrumented field, which it shares a name with.
	 */
	public void canBeInstrumented(boolean instrument) {
		this.canBeInstrumented = instrument;
	}
}
