// Stand-in for the AWS SDK's com.amazonaws.ClientConfiguration, because the AWS Android SDK
// cannot reach its service here; it only keeps the connection settings MultiFileUploader sets.
package com.amazonaws;

public class ClientConfiguration {

    private Protocol protocol = Protocol.HTTP;
    private int connectionTimeout;
    private int maxErrorRetry;
    private int maxConnections;
    private int socketTimeout;

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }
}
