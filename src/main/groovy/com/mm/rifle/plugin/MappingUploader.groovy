package com.mm.rifle.plugin

import org.gradle.api.Project

class MappingUploader {

    private boolean uploaded = false

    /**
     * Uploads the mapping that ProGuard wrote for the release build; a failure is logged and
     * recorded, so that rifleCheckTask decides whether the build goes on.
     */
    void configAndUpload(Project project, RifleConfig config) {
        File mapping = new File(project.buildDir, "outputs/mapping/release/mapping.txt")
        if (!mapping.isFile()) {
            Utils.printErr("can not find mapping file: " + mapping)
            return
        }
        try {
            uploaded = Author.send(config, "mapping", mapping.name, mapping.bytes)
        } catch (Throwable t) {
            Utils.printErr(t)
        }
        Utils.println("upload mapping %s", uploaded ? "succeeded" : "failed")
    }

    boolean checkUploading(Project project, RifleConfig config) {
        return uploaded
    }
}
