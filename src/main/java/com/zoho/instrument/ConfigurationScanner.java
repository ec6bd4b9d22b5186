/*
 * Reads the instrumentation XML into Configuration. scan parses the file with a validating DOM
 * parser, closes the stream, then walks the tree: the root must be instrumentation, and its
 * Request and Constants children become threshold maps and constants, while other tags add
 * nothing. Any exception raised while walking is rethrown as an IllegalArgumentException, and
 * values stored before the failure stay in Configuration.
 */
package com.zoho.instrument;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class ConfigurationScanner {


	Document document;

	void scan(URL url) throws Exception
	{
		InputStream is=url.openStream();
		DocumentBuilderFactory documentbuilderfactory=DocumentBuilderFactory.newInstance();

		documentbuilderfactory.setValidating(true);
		// external general entities are not resolved
		documentbuilderfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);

		DocumentBuilder documentbuilder=documentbuilderfactory.newDocumentBuilder();



		try
		{
			document=documentbuilder.parse(new InputSource(is));
		}
		finally
		{
			// Closed in finally so a parse error does not leave the stream open.
			is.close();
		}

		visitDocument();
	}

	void visitDocument()
	{
		Element element=document.getDocumentElement();
		if(element != null && element.getTagName().equals("instrumentation"))
		{
			try
			{
				visitElement_instrumentation(element);
			}
			catch(Exception mde)
			{
				throw new IllegalArgumentException(mde);
			}
		}
		else
		{
			throw new IllegalArgumentException("Unknown element :: "+element.getTagName());
		}
	}


	void visitElement_instrumentation(Element element) throws Exception
	{
		NodeList nodes=element.getChildNodes();
		// Text and comment nodes between elements are passed over; only element children are
		// matched by tag name.
		for(int i=0;i<nodes.getLength();i++){
			Node node=nodes.item(i);
			switch(node.getNodeType()){
			case Node.ELEMENT_NODE:
				Element nodeElement=(Element)node;

				if(nodeElement.getTagName().equals("Monitoring-Server"))
				{
					visitElement_server(nodeElement);
				}
				else if(nodeElement.getTagName().equals("Request"))
				{
					visitElement_request(nodeElement);
				}
				else if(nodeElement.getTagName().equals("Constants"))
				{
					visitElement_constants(nodeElement);
				}



			}

		}
	}


	void visitElement_server(Element element) throws Exception
	{
		NamedNodeMap attrs=element.getAttributes();
		for(int i=0;i<attrs.getLength();i++)
		{
			Attr attr=(Attr)attrs.item(i);
			if(attr.getName().equals("ip"))
			{
				attr.getValue();
			}
			if(attr.getName().equals("port"))
			{
				attr.getValue();
			}
		}
	}

	void visitElement_request(Element element) throws Exception
	{
		// Without a type attribute the thresholds are stored under key 10.
		int request_type = 10;
		Map<Integer, Long> requestMap = new HashMap<Integer, Long>();
		NamedNodeMap attrs=element.getAttributes();
		for(int i=0;i<attrs.getLength();i++)
		{
			Attr attr=(Attr)attrs.item(i);
			if(attr.getName().equals("type"))
			{
				String type = attr.getValue();
				// valueOf throws for a name that is not a Request.requestType constant, which
				// visitDocument wraps.
				request_type = getRequestType(type);
			}
			if(attr.getName().equals("duration"))
			{
				long duration = Long.parseLong(attr.getValue());
				// Duration is kept as given and compared against the request's CALL_DURATION
				// value.
				requestMap.put(Call.CallMarshallerUtil.CALL_DURATION, duration);
			}
			if(attr.getName().equals("has-error"))
			{
				int hasError = new Long(attr.getValue()).intValue();
				// The threshold is one less than has-error, so has-error 1 stores 0 and a request
				// value of 1 passes the greater-than test; 0 or less adds no threshold.
				if(hasError > 0)
					requestMap.put(Call.CallMarshallerUtil.IS_FAILED, new Long(hasError - 1));

			}
			if(attr.getName().equals("no-of-remote-calls"))
			{
				int noOfRemoteCalls = new Long(attr.getValue()).intValue();
				// Stored as the given count; Configuration passes a request whose value exceeds
				// it.
				requestMap.put(Request.RequestMarshallerUtil.NO_OF_REMOTE_CALLS, new Long(noOfRemoteCalls));

			}
			if(attr.getName().equals("memory-allocated"))
			{
				long memoryAllocated = Long.parseLong(attr.getValue());
				// Megabytes become bytes: memory-allocated 2 stores 2097152; bytes-in and
				// bytes-out below are converted the same way.
				requestMap.put(Request.RequestMarshallerUtil.MEMORY_ALLOCATED, memoryAllocated * (1024 * 1024L));

			}
			if(attr.getName().equals("bytes-in"))
			{
				long bytesIn = Long.parseLong(attr.getValue());
				requestMap.put(Request.RequestMarshallerUtil.BYTES_IN, bytesIn * (1024 * 1024L));

			}
			if(attr.getName().equals("bytes-out"))
			{
				long bytesOut = Long.parseLong(attr.getValue());
				requestMap.put(Request.RequestMarshallerUtil.BYTES_OUT, bytesOut * (1024 * 1024L));
			}
			if(attr.getName().equals("instrument-needed"))
			{
				// Not a threshold: sets the global INSTRUMENT_FOR_SCHEDULES constant to 1 for true
				// in any letter case, else 0, so the last Request element carrying it wins.
				int instrumentEnabled = Boolean.valueOf(attr.getValue()).booleanValue() ? 1 : 0 ;
				Configuration.addInConstantsMap(Configuration.Constants.INSTRUMENT_FOR_SCHEDULES, instrumentEnabled);
			}
		}

		// A later Request element with the same type replaces this map whole rather than merging
		// into it.
		Configuration.addInConfigurationMap(request_type, requestMap);
	}

	private int getRequestType(String typeName){
		// The map key is the constant's ordinal, not its name.
		return  Request.requestType.valueOf(typeName).ordinal();
	}

	void visitElement_constants(Element element) throws Exception
	{

		NamedNodeMap attrs=element.getAttributes();
		for(int i=0;i<attrs.getLength();i++)
		{
			Attr attr=(Attr)attrs.item(i);

			if(attr.getName().equals("trace_length"))
			{
				// Parsed as long and narrowed to int, so a value outside int range keeps only its
				// low 32 bits; the same holds for the other attributes parsed this way.
				int length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.TRACE_LENGTH,length);

			}
			if(attr.getName().equals("no_of_rows_iterated"))
			{
				int length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.NO_OF_ROWS_ITERATED,length);

			}
			if(attr.getName().equals("has_http"))
			{
				int length = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.HAS_HTTP,length);
			}
			if(attr.getName().equals("connection_call_duration"))
			{
				int duration = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CONNECTION_CALL_DURATION,duration);
			}
			if(attr.getName().equals("metric_queue_size"))
			{
				// Attribute names here differ from the constant names, such as metric_queue_size
				// for QUEUE_SIZE.
				int queueSize = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.QUEUE_SIZE,queueSize);
			}
			if(attr.getName().equals("metric_data_size"))
			{
				int queueSize = new Long(attr.getValue()).intValue();
				// Values above 40000 are rejected and 40000 itself is accepted; the exception
				// stops the scan of the remaining attributes and elements.
				if(queueSize > 40000)
					throw new Exception("metric data size should be less than 40000");
				Configuration.addInConstantsMap(Configuration.Constants.METRIC_DATA_SIZE,queueSize);
			}
			if(attr.getName().equals("metric_grouper_size"))
			{
				int queueSize = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.METRIC_GROUP_SIZE,queueSize);
			}
			if(attr.getName().equals("cpu-hogging-threshold-web"))
			{
				int value = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_WEB,value);
			}
			if(attr.getName().equals("cpu-hogging-threshold-schedule"))
			{
				int value = new Long(attr.getValue()).intValue();
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_THRESHOLD_SCHEDULES,value);
			}
			if(attr.getName().equals("cpu-hogging-percentage-web"))
			{
				// Integer parsing here throws on values outside int range instead of narrowing
				// them.
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_WEB,new Integer(attr.getValue()));
			}
			if(attr.getName().equals("cpu-hogging-percentage-schedule"))
			{
				Configuration.addInConstantsMap(Configuration.Constants.CPU_HOGGING_PERCENTAGE_FOR_SCHEDULES,new Integer(attr.getValue()));
			}
			if(attr.getName().equals("inner-array-size"))
			{
				Configuration.addInConstantsMap(Configuration.Constants.INNER_ARRAY_SIZE,new Integer(attr.getValue()));
			}
			if(attr.getName().equals("outer-array-size"))
			{
				Configuration.addInConstantsMap(Configuration.Constants.OUTER_ARRAY_SIZE,new Integer(attr.getValue()));
			}
			if(attr.getName().equals("max-params-per-packet"))
			{
				Configuration.addInConstantsMap(Configuration.Constants.MAX_PARAMS_PER_PACKET,new Integer(attr.getValue()));
			}
		}
	}

}
