/*
 * Runnable example against a MySQL-compatible server. It first creates two databases over a plain
 * JDBC connection. It then borrows from a two-node datasource in three ways: by node and schema,
 * through a sharding key bound to the thread, and through a DataSource for one node and schema.
 * Finally it reuses the same configuration for a routed datasource that spreads one key across
 * both nodes by weight.
 */
package example;

import com.synerel.venus.caelus.CaelusContext;
import com.synerel.venus.caelus.CaelusDatasource;
import com.synerel.venus.caelus.LazyConfiguration;
import com.synerel.venus.caelus.ShardingKey;
import com.synerel.venus.caelus.advanceds.AdvancedCaelusDatasource;
import com.synerel.venus.caelus.advanceds.route.BasicRouteMeta;
import com.synerel.venus.caelus.advanceds.selector.NodeSelector;
import com.synerel.venus.caelus.advanceds.selector.NodeSelectorKey;
import com.synerel.venus.caelus.advanceds.selector.algorithm.SmoothWrrSequence;
import com.synerel.venus.caelus.pool.ProxyConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

/**
 * Two nodes on one MariaDB/MySQL server with two schemas each: node-a by JDBC URL, node-b by
 * DataSource class and properties. Settings: -Dcaelus.db.host, .port, .user, .password.
 */
public class CaelusExample {
    static final String HOST = System.getProperty("caelus.db.host", "127.0.0.1");
    static final String PORT = System.getProperty("caelus.db.port", "3306");
    static final String USER = System.getProperty("caelus.db.user", "root");
    static final String PASSWORD = System.getProperty("caelus.db.password", "");
    /**
     * The URL names no database, so it reaches the server without a default schema, with the user
     * and password in the query string.
     */
    static final String URL = "jdbc:mysql://" + HOST + ":" + PORT + "/?user=" + USER + "&password=" + PASSWORD;

    public static void main(String[] args) throws Exception {
        // DriverManager is used before any pool exists, so both databases are in place when the
        // nodes connect.
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute("CREATE DATABASE IF NOT EXISTS example_1");
            s.execute("CREATE DATABASE IF NOT EXISTS example_2");
        }
        Properties nodeB = new Properties();
        nodeB.setProperty("serverName", HOST);
        nodeB.setProperty("port", PORT);
        nodeB.setProperty("user", USER);
        nodeB.setProperty("password", PASSWORD);

        LazyConfiguration config = new LazyConfiguration();
        config.setName("example");
        // node-b is given as properties, and the datasource class named here receives them. node-a
        // uses the URL directly.
        config.setDataSourceClassName("com.mysql.cj.jdbc.MysqlDataSource");
        config.getNodes().add(new LazyConfiguration.Entry("node-a", URL, Arrays.asList("example_1", "example_2")));
        config.getNodes().add(new LazyConfiguration.Entry("node-b", nodeB, Arrays.asList("example_1", "example_2")));

        try (CaelusDatasource ds = new CaelusDatasource(config)) {
            for (String node : new String[]{"node-a", "node-b"}) {
                for (String schema : new String[]{"example_1", "example_2"}) {
                    try (Connection c = ds.getConnection(node, schema, true)) {
                        System.out.println(node + "/" + schema + " -> " + database(c));
                    }
                }
            }
            // The no-argument getConnection uses the thread's sharding key. The finally clears it
            // so later calls on this thread are not routed by it.
            CaelusContext.setShardingKey(new ShardingKey("node-b", "example_2"));
            try (Connection c = ds.getConnection()) {
                System.out.println("sharding key node-b/example_2 -> " + database(c));
            } finally {
                CaelusContext.clear();
            }
            try (Connection c = ds.getDataSource("node-a", "example_1").getConnection()) {
                System.out.println("getDataSource node-a/example_1 -> " + database(c));
            }
        }

        // Routing: the key "orders" goes to node-a and node-b by weight 2:1.
        BasicRouteMeta routeMeta = new BasicRouteMeta();
        NodeSelector selector = new NodeSelector.NodeSelectorBuilder().master()
                .group(SmoothWrrSequence.create(Arrays.asList(new NodeSelectorKey("node-a", "node-a", 2),
                        new NodeSelectorKey("node-b", "node-b", 1))))
                .build();
        // Registering the key once per host puts the same selector under both node-a and node-b.
        routeMeta.add("orders", selector, "node-a");
        routeMeta.add("orders", selector, "node-b");
        // The same configuration is reused under a new name for the routed datasource.
        config.setName("example-routed");
        try (AdvancedCaelusDatasource ds = new AdvancedCaelusDatasource(config, routeMeta)) {
            for (int i = 0; i < 6; i++) {
                // With weights 2 and 1, smooth round-robin repeats node-a, node-b, node-a. Six
                // borrows therefore go four to node-a and two to node-b, which the printed pool
                // base shows.
                try (Connection c = ds.getConnection("orders", "example_1", true)) {
                    System.out.println("orders -> " + ((ProxyConnection) c).getPoolEntry().getPoolBase() + ", " + database(c));
                }
            }
        }
    }

    /**
     * SELECT DATABASE() returns the connection's current schema as a single row, read here as a
     * string.
     */
    static String database(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT DATABASE()")) {
            rs.next();
            return rs.getString(1);
        }
    }
}
