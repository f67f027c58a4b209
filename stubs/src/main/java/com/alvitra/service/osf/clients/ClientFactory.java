// Stand-in for the Alvitra platform's ClientFactory: holds the URL, the properties, the default user and password.
package com.alvitra.service.osf.clients;

import java.util.Map;

public class ClientFactory {
    private final String url;
    private final Map<String, String> properties;
    private final String defaultUser;
    private final String defaultPassword;

    public ClientFactory(String url, Map<String, String> properties, String defaultUser, String defaultPassword) {
        this.url = url;
        this.properties = properties;
        this.defaultUser = defaultUser;
        this.defaultPassword = defaultPassword;
    }

    public String getUrl() {
        return url;
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }
}
