/*
 * Times one call and ties it to the current request. start stamps the wall-clock start, stores the
 * offset from the request's start and registers the call with the request. complete computes the
 * duration, emits a success or failure count metric and adds the duration to the request's
 * cumulative map. The throwing variant marks the call failed first, then keeps the stack trace and
 * message. asMap and loadValues move the fields to and from a map keyed by CallMarshallerUtil's
 * codes. getDestination returns null here, which turns off the metric and cumulative steps unless
 * a subclass overrides it.
 */
package com.zoho.instrument;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Call {

	private static final Integer SUCCESS = 1;
	private static final Integer FAILED = 2;
	private static final Integer HANGED = 3;
	
	private long endTime;
	private long duration;
	/**
	 * Offset from the request's start; getStartTime returns it and asMap writes it, while
	 * startTime holds the absolute time used for the duration.
	 */
	private long _startTime;
	private int isFailed;
	/**
	 * Starts at 1 and drops to 0 once complete has run; both complete methods return early on 0.
	 */
	private int isCompleted  = 1;
	private String callType;
	private String exceptionTrace;
	private String errMsg;
	
	protected long startTime;
	
	/**
	 * Static, so every call shares it; isCompressable tests keys against it.
	 */
	protected static Set<Integer> payLoadEntries = new HashSet<Integer>();
	
	public void setStartTime(long _startTime) {
		this._startTime = _startTime;
	}

	public void start()
	{
		startTime = System.currentTimeMillis();
		
		Request req = InstrumentManager.getCurrentRequest();
		
		// the current request may be null when the call is made outside of a request
		if(req != null)
		{
			// Example: a request started at 1000 ms and a call at 1250 ms gives an offset of 250.
			setStartTime(startTime - req.getStartTime());
			InstrumentManager.addCallToCurrentRequest(this);
		}
	}

	public long getStartTime() {
		return _startTime;
	}

	public void setEndTime(long endTime) {
		
		this.endTime = endTime;

		
	}
	public long getEndTime() {
		return endTime;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getDuration() {
		return duration;
	}

	public void setISFailed(int isFailed) {
		this.isFailed = isFailed;
	}

	public int getISFailed() {
		return isFailed;
	}

	public void setISCompleted(int isCompleted) {
		this.isCompleted = isCompleted;
	}

	public int getISCompleted() {
		return isCompleted;
	}

	public String getCallType()
	{
		return callType;
	}
	
	public void setExceptionTrace(String exceptionTrace) {
		this.exceptionTrace = exceptionTrace;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getExceptionTrace() {
		return exceptionTrace;
	}

	public String getErrorMsg() {
		return errMsg;
	}
	
	public void setCallType(String callType)
	{
		this.callType = callType;
	}
	
	protected String getDestination()
	{
		return null;
	}

	static class CallMarshallerUtil
	{
		static final Integer CALL_START_TIME = 101;
		static final Integer CALL_DURATION = 102;
		static final Integer IS_FAILED= 103;
		static final Integer IS_COMPLETED = 104;
		static final Integer CALL_TYPE= 105;
		static final Integer CALL_END_TIME = 106;
		static final Integer CALL_ERR_MSG = 107 ;
		static final Integer CALL_EXCEPTION_TRACE = 108;
	}

	public void complete()
	{
		if(getISCompleted() == 0)
			return;
		setISCompleted(0);
		setDuration(System.currentTimeMillis() - startTime);

		instrumentCompFailure(getISFailed() == 1);

		addInCummulativeMap();
	}

	public void complete(Throwable exception)
	{
		// A call that has already completed returns here, so it is not marked failed and no trace
		// is kept.
		if(getISCompleted() == 0)
			return;

		// Failure is set before complete so its metric gets the $f suffix and the chain enters the
		// failure set; the trace and message are stored only afterwards.
		setISFailed(1);
		complete();
		Request.markAsFailed();
		
		String trace = convertArrayToString(exception.getStackTrace());

		setExceptionTrace(trace);
		setErrMsg(exception.toString());
	}


	protected static String convertArrayToString(Object[] objectArray)
	{
		StringBuilder builder=new StringBuilder();
		Integer configuredLength = Configuration.getFromConstantMap(Configuration.Constants.TRACE_LENGTH);

		// Writes at most length-1 frames, so the last frame is always dropped; a configured length
		// only lowers that cap, and 0 means no setting. Example: 10 frames with trace_length 4
		// gives 4 lines, with no setting 9.
		int stackTraceLength = configuredLength == 0 ? objectArray.length - 1 : 
			objectArray.length - 1 >= configuredLength ? configuredLength : objectArray.length - 1;

		// An empty array gives a cap of -1, so nothing is written and the result is empty.
		for(int i=0;i<stackTraceLength;i++){
			builder.append(objectArray[i]).append("\n");

		}
		return builder.toString();
	}


	protected boolean validateForConstants()
	{
		return false;
	}

	protected boolean isCompressable(Object key)
	{
		return payLoadEntries.contains(key);
	}

	protected String getChain()
	{
		Request req = InstrumentManager.getCurrentRequest();
		String source = InstrumentManager.getEncryptedIpPort();
		if(req != null && req.getReqChain() != null)
		{
			source = req.getReqChain() +"," + source;
		}
		
		// Example: request chain A,B and local source C give A,B,C$type$destination; with no
		// request or no chain it is just C$type$destination.
		return source + "$" + getCallType() + "$" + getDestination();
	}

	public void addInCummulativeMap()
	{
		if(!InstrumentManager.instrumentRequestEnabled || getDestination() == null || InstrumentManager.getCurrentRequest() == null)
			return;
		Request req = InstrumentManager.getCurrentRequest();
		CummulativeMap map = req.getCummulativeMap();
		map.addInCummulativeMap(getDestination(), getCallType(),
				getDuration());
		// Only failed calls add their chain to the request's failure set.
		if(getISFailed() >= 1)
		{
			map.addInFailureSet(getChain(), getCallType());
		}
	}

	public void instrumentCompFailure(boolean isFailed)
	{

		if(!InstrumentManager.instrumentRequestEnabled || getDestination() == null || InstrumentManager.getCurrentRequest() == null)
			return;

		String chain = getChain();
		if( isFailed)
		{
			// Each completed call adds 1 under chain$f or chain$t at its absolute start time, and
			// the stats holder sums these.
			sendCompFailureParams(chain + "$" + "f", startTime, 1);
		}
		else
		{
			sendCompFailureParams(chain + "$" + "t", startTime, 1);
		}

	}

	

	static void sendCompFailureParams(String metricName, long time, double value)
	{
			TimeSeriesDispatcher.getStatsHolder()
							.add(metricName,time,value, StatsVO.AggregationPolicy.SUM.ordinal()
							,Stats.Scope.GLOBAL,StatsVO.Space.COMP_FAILURE);
		
	}




	public void checkAndInstrument(int thresholdDuration)
	{
		// Example: with a threshold of 500, a 500 ms call is kept as slow; a failed call is kept
		// at any duration.
		if(getISFailed() != 0 || getDuration() >= thresholdDuration)
		{
			Request req = InstrumentManager.getCurrentRequest();
			if(req != null)
			{
				req.addCall(this);
			}
		}
	}

	public Map<Object, Object> asMap() {

		Map<Object, Object> map = new HashMap<Object, Object>();
		// The start time written is the request-relative offset, not the absolute startTime.
		map.put(CallMarshallerUtil.CALL_START_TIME,getStartTime());
		map.put(CallMarshallerUtil.CALL_END_TIME,getEndTime());
		map.put(CallMarshallerUtil.CALL_DURATION,getDuration());
		map.put(CallMarshallerUtil.CALL_TYPE,getCallType());
		map.put(CallMarshallerUtil.IS_FAILED,getISFailed());
		map.put(CallMarshallerUtil.CALL_ERR_MSG,getErrorMsg());
		map.put(CallMarshallerUtil.CALL_EXCEPTION_TRACE,getExceptionTrace());
		map.put(CallMarshallerUtil.IS_COMPLETED,getISCompleted());
		return map;
	}

	public void loadValues(Map map) {

		// Missing keys default to 0, except IS_COMPLETED, which defaults to 1 as for a new call;
		// numbers are parsed from toString, so strings and any boxed number work.
		setStartTime(map.get(CallMarshallerUtil.CALL_START_TIME) == null ? 0 :
			Long.valueOf(map.get(CallMarshallerUtil.CALL_START_TIME).toString()));
		
		setDuration(map.get(CallMarshallerUtil.CALL_DURATION) == null ? 0 : 
			Long.valueOf(map.get(CallMarshallerUtil.CALL_DURATION).toString()));
		setISFailed(map.get(CallMarshallerUtil.IS_FAILED) == null ? 0 : 
			Integer.valueOf(map.get(CallMarshallerUtil.IS_FAILED).toString()));
		setISCompleted(map.get(CallMarshallerUtil.IS_COMPLETED) == null ? 1 : 
			Integer.valueOf(map.get(CallMarshallerUtil.IS_COMPLETED).toString()));
		setCallType((String)map.get(CallMarshallerUtil.CALL_TYPE));
		setEndTime(map.get(CallMarshallerUtil.CALL_END_TIME) == null ? 0 : 
			Long.valueOf(map.get(CallMarshallerUtil.CALL_END_TIME).toString()));
		setErrMsg((String)map.get(CallMarshallerUtil.CALL_ERR_MSG));
		setExceptionTrace((String)map.get(CallMarshallerUtil.CALL_EXCEPTION_TRACE));

}

}
