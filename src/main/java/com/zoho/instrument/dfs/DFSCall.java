/*
 * Records one distributed file system operation: the path, an operation code, bytes read and
 * written, name node and data node times, and the cluster and data node addresses. The factory
 * sets only the path and operation, and the call type is set only when start() runs. asMap appends
 * the eight fields under Integer keys 1 to 8, and loadValues reads them back. getDestination joins
 * the cluster address with the data node addresses.
 */
package com.zoho.instrument.dfs;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

public class DFSCall extends Call {

    private long writeBytes;
    private long readBytes;
    private long dnTime;
    private long nnTime;
    private String path;
    private String clusterIp;
    private String dnips;
    private int operation;

    /**
     * Operation codes passed to setOperation; unlike CommonCall there is no range check, so any
     * integer is stored.
     */
    public static final Integer READ = 1;
    public static final Integer WRITE = 2;
    public static final Integer UPDATE = 3;
    public static final Integer DELETE = 4;

    public static DFSCall newInstance(String path, Integer operation) {
        DFSCall call = new DFSCall();
        call.setPath(path);
        call.setOperation(operation);
        return call;
    }

    /**
     * The type code is stamped here, after the parent's start, rather than in the factory, so an
     * instance built any way gets it once started.
     */
    @Override
    public void start() {
        super.start();
        setCallType(ObjectMapper.getCodeForClass(DFSCall.class));
    }

    public long getReadBytes() {
        return readBytes;
    }

    public void setReadBytes(long readBytes) {
        this.readBytes = readBytes;
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getClusterIP() {
        return clusterIp;
    }

    public void setClusterIP(String clusterIP) {
        this.clusterIp = clusterIP;
    }

    public String getDataNodeIPs() {
        return dnips;
    }

    public void setDataNodeIPs(String datanodeIPs) {
        this.dnips = datanodeIPs;
    }

    public Integer getOperation() {
        return operation;
    }

    public void setOperation(Integer operation) {
        this.operation = operation;
    }

    public long getNNTime() { return nnTime; }

    public void setNNTime(long nnTime) {
        this.nnTime = nnTime;
    }

    public long getDNTime() { return dnTime; }

    @Override
    protected String getDestination() {
        String param = getClusterIP();
        if (param == null) {
            return null;
        }
        String dataNode = getDataNodeIPs();
        if (dataNode != null) {
            param = param+"$"+dataNode;
        }
        return param;
    }

    public void setDNTime(long dnTime) {
        this.dnTime = dnTime;
    }

    /**
     * Leaves out the data node addresses, so the text shows only the cluster address.
     */
    public String toString() {
        return "Path : "+getPath()+
                " Operation : "+getOperation()+
                " Read Bytes : "+getReadBytes()+
                " Write Bytes : "+getWriteBytes()+
                " Cluster IP : "+getClusterIP()+
                " NN Time : "+getNNTime()+
                " DN Time : "+getDNTime();
    }

    /**
     * Keys 1 to 8 are used by both asMap and loadValues; a stored map is read by these numbers, so
     * renumbering one breaks maps already written.
     */
    static class DFSMarshallerUtil {
        private static final Integer READBYTES = 1;
        private static final Integer WRITEBYTES = 2;
        private static final Integer PATH = 3;
        private static final Integer OPERATION = 4;
        private static final Integer CLUSTERIP = 5;
        private static final Integer DNIPS = 6;
        private static final Integer NNTIME =7;
        private static final Integer DNTIME = 8;
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> map = super.asMap();
        map.put(DFSMarshallerUtil.READBYTES, getReadBytes());
        map.put(DFSMarshallerUtil.WRITEBYTES, getWriteBytes());
        map.put(DFSMarshallerUtil.PATH, getPath());
        map.put(DFSMarshallerUtil.OPERATION, getOperation());
        map.put(DFSMarshallerUtil.CLUSTERIP, getClusterIP());
        map.put(DFSMarshallerUtil.DNIPS, getDataNodeIPs());
        map.put(DFSMarshallerUtil.NNTIME, getNNTime());
        map.put(DFSMarshallerUtil.DNTIME, getDNTime());
        return map;
    }

    /**
     * Absent numeric entries load as 0 and absent text entries as null; each present value goes
     * through toString and is then parsed, so a Long 42 and the string "42" both give 42.
     */
    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        setReadBytes
                (map.get(DFSMarshallerUtil.READBYTES) == null? 0 : Long.valueOf(map.get(DFSMarshallerUtil.READBYTES).toString()));
        setWriteBytes
                (map.get(DFSMarshallerUtil.WRITEBYTES) == null? 0 : Long.valueOf(map.get(DFSMarshallerUtil.WRITEBYTES).toString()));
        setPath
                (map.get(DFSMarshallerUtil.PATH) == null? null : map.get(DFSMarshallerUtil.PATH).toString());
        // The operation is parsed without an absence check, so the map must contain it.
        setOperation
                (Integer.valueOf(map.get(DFSMarshallerUtil.OPERATION).toString()));
        setClusterIP
                (map.get(DFSMarshallerUtil.CLUSTERIP) == null? null : map.get(DFSMarshallerUtil.CLUSTERIP).toString());
        setDataNodeIPs
                (map.get(DFSMarshallerUtil.DNIPS) == null? null : map.get(DFSMarshallerUtil.DNIPS).toString());
        setNNTime
                (map.get(DFSMarshallerUtil.NNTIME) == null? 0 : Long.valueOf(map.get(DFSMarshallerUtil.NNTIME).toString()));
        setDNTime
                (map.get(DFSMarshallerUtil.DNTIME) == null? 0 : Long.valueOf(map.get(DFSMarshallerUtil.DNTIME).toString()));
    }

}
