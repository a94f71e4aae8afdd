// Stand-in for Tapjoy's event request.
package com.tapjoy;

public class TJEventRequest {
}
