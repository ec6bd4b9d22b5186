/*
 * Records one Cassandra query as a Call carrying the cluster address, the query text and a user
 * id, and converts it to and from an Integer-keyed map. The factory fills the fields and stamps
 * the type code from ObjectMapper. asMap appends the three fields after the parent's entries, and
 * loadValues reads them back under the same keys.
 */
package com.zoho.instrument.cassandra;

import com.zoho.instrument.Call;
import com.zoho.instrument.ObjectMapper;

import java.util.Map;

public class CassandraCall extends Call {
    private String query;
    private String clusterIp;
    private long userId;

    public CassandraCall() {
        super();
    }

    public static CassandraCall newInstance() {
        return new CassandraCall();
    }

    /**
     * Only this factory sets the call type; the no-argument factory leaves the type as the parent
     * constructor sets it.
     */
    public static CassandraCall newInstance(String clusterIp, String query, Long userId) {
        CassandraCall cassandraCall = new CassandraCall();
        cassandraCall.setCallType(ObjectMapper.getCodeForClass(CassandraCall.class));
        cassandraCall.setQuery(query);
        cassandraCall.setClusterIp(clusterIp);
        cassandraCall.setUserId(userId);
        return cassandraCall;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    public void setClusterIp(String clusterIp) {
        this.clusterIp = clusterIp;
    }

    public String getClusterIp() {
        return clusterIp;
    }

    @Override
    protected String getDestination() {
        return getClusterIp();
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Keys 1 to 3 are shared by asMap and loadValues, so renumbering one stops maps written with
     * the old key from loading.
     */
    static class CassandraMarshallerUtil {
        private static final Integer CLUSTER_IP = 1;
        private static final Integer QUERY = 2;
        private static final Integer USER_ID = 3;
    }

    @Override
    public void loadValues(Map map) {
        super.loadValues(map);
        // All three keys must be present, since each value is converted through toString; the user
        // id is parsed from that text, so a Long or a numeric string both load.
        setClusterIp(map.get(CassandraMarshallerUtil.CLUSTER_IP).toString());
        setQuery(map.get(CassandraMarshallerUtil.QUERY).toString());
        setUserId(Long.valueOf(map.get(CassandraMarshallerUtil.USER_ID).toString()));
    }

    @Override
    public Map<Object, Object> asMap() {
        Map<Object, Object> cassandraMap = super.asMap();
        cassandraMap.put(CassandraMarshallerUtil.CLUSTER_IP, getClusterIp());
        cassandraMap.put(CassandraMarshallerUtil.QUERY, getQuery());
        cassandraMap.put(CassandraMarshallerUtil.USER_ID, getUserId());
        return cassandraMap;
    }

}
