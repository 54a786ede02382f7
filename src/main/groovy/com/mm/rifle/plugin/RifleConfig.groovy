package com.mm.rifle.plugin

/**
 * The rifleConfig { } block of a build that applies the plugin.
 */
class RifleConfig {
    boolean enable = true
    String versionName
    String appId
    String appKey
    /** Resolved against the project directory. */
    String symbolsDir = "symbols"
    boolean enableSymbolsUpload = true
    boolean waitingSymbolsUpload = false
    boolean abortWhileUploadMappingFailed = false
    /** The Rifle server's address, such as http://host:port; it has no default. */
    String serverUrl
}
