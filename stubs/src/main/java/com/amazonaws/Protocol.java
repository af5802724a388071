// Stand-in for the AWS SDK's com.amazonaws.Protocol, because the AWS Android SDK cannot reach its
// service here; the stand-in transfer manager always speaks plain HTTP.
package com.amazonaws;

public enum Protocol {
    HTTP
}
