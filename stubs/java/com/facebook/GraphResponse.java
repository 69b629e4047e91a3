// Stand-in for a Facebook Graph API response; the app only passes it along.
package com.facebook;

public class GraphResponse {
}
