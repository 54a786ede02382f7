/*
 * Gathers the symbol files on the calling thread, then posts them from one background thread and
 * tallies each answer; checkUploading waits for that thread before printing the tallies, and
 * called before upload it prints zeros.
 */
package com.mm.rifle.plugin

import groovy.io.FileType
import org.gradle.api.Project

class SymbolsUploader {

    private Thread uploading
    private int sent = 0
    private int failed = 0

    /**
     * Sends every file under symbolsDir, named by its path in that folder, in the background.
     */
    void upload(Project project, RifleConfig config) {
        File dir = new File(project.getProjectDir(), config.symbolsDir)
        List<File> files = []
        dir.eachFileRecurse(FileType.FILES) { files << it }
        uploading = Thread.start {
            files.each { File file ->
                try {
                    // Only the background thread writes these counters, and the join in
                    // checkUploading makes their final values visible to the caller.
                    Author.send(config, "symbols", dir.toPath().relativize(file.toPath()).toString(), file.bytes) ? sent++ : failed++
                } catch (Throwable t) {
                    failed++
                    Utils.printErr(t)
                }
            }
        }
    }

    void checkUploading() {
        uploading?.join()
        Utils.println("symbols uploaded: %d, failed: %d", sent, failed)
    }
}
