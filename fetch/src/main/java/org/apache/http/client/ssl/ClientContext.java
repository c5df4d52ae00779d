package org.apache.http.client.ssl;

import app.http.client.ConnectionResources;

/**
 * The socket registry of one client under this package's name: ConnectionResources.
 */
public class ClientContext extends ConnectionResources {
}
