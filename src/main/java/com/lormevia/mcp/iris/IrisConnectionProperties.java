/*
 * Holds the IRIS connection settings, which Spring fills from properties under the iris prefix and
 * which default to a local server. It also turns host, port and namespace into the JDBC URL.
 */
package com.lormevia.mcp.iris;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "iris")
public class IrisConnectionProperties {

    /**
     * Each default stays unless a matching iris.* property, such as iris.port, is set.
     */
    private String host = "localhost";
    private int port = 1972;
    private String namespace = "USER";
    private String username = "_SYSTEM";
    private String password = "SYS";

    public String jdbcUrl() {
        return "jdbc:IRIS://" + host + ":" + port + "/" + namespace;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
