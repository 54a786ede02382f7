/*
 * Gradle plugin that registers a rifleConfig extension and hooks uploads of mapping and symbol
 * data into the release build. After the project is evaluated, it checks versionName, appId and
 * appKey, then appends a mapping-upload action to the release ProGuard transform task. It also
 * creates four tasks: auth, symbol upload, a missing-directory tip and a final check. When
 * assembleRelease is added, it makes that task depend on them. The uploader instances are shared,
 * so the check task reads status from the same uploaders that did the uploading.
 */
package com.mm.rifle.plugin

import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task

class RiflePlugin implements Plugin<Project> {

    RifleConfig config
    Project project
    /**
     * rifleCheckTask asks this same instance for the mapping upload status.
     */
    private MappingUploader mappingUploader = new MappingUploader()
    private SymbolsUploader symbolsUploader = new SymbolsUploader()

    @Override
    void apply(Project project) {
        config = project.extensions.create("rifleConfig", RifleConfig)
        this.project = project
        // The config is read in afterEvaluate because the build script's rifleConfig block has
        // been applied only by then; a disabled config just logs and skips the mapping hook.
        project.afterEvaluate {
            if (!config.enable) {
                Utils.printErr("rifle插件被禁用，请确认gradle文件中rifle配置正确性（enable = true）")
                return
            }
            // A blank value such as "  " counts as missing and fails the build during
            // configuration.
            if (config.versionName == null || config.versionName.trim() == "") {
                throw new RuntimeException("rifleConfig: versionName为空，无法提交mapping信息")
            }
            if (config.appId == null || config.appId.trim() == "") {
                throw new RuntimeException("rifleConfig: appId为空，无法提交mapping信息")
            }
            if (config.appKey == null || config.appKey.trim() == "") {
                throw new RuntimeException("rifleConfig: appKey为空，无法提交mapping信息")
            }
            addMappingTask()
        }
        addSymbolsTask()
    }

    private void addMappingTask() {
        // 给任务 transformClassesAndResourcesWithProguardForRelease 添加上传mapping任务
        Set proguardTasks = project.getTasksByName("transformClassesAndResourcesWithProguardForRelease", true)
        if (proguardTasks == null || proguardTasks.size() == 0) {
            Utils.printErr("can not find transformClassesAndResourcesWithProguardForRelease task")
            return
        }
        // Only the first task found is used, and its name is checked again below before hooking
        // it.
        Task proguardTask = proguardTasks.iterator().next()
        if (proguardTask.name != "transformClassesAndResourcesWithProguardForRelease") {
            Utils.printErr("find transformClassesAndResourcesWithProguardForRelease task, error")
            return
        }
        // Adding to the actions list makes the upload run after the transform's existing actions,
        // inside the same task.
        proguardTask.actions.add(new Action<Task>() {
            @Override
            void execute(Task task) {
                Utils.println("start upload mapping info")
                mappingUploader.configAndUpload(project, config)
            }
        })
    }

    private void addSymbolsTask() {

        // Auth never fails the build: an exception is logged and the action returns, and a false
        // result only prints a hint.
        Task authTask = project.task("rifleAuthTask") {
            doLast {
                Utils.printErr("go rifle auth")
                boolean pass = false
                try {
                    pass = Author.authSync(config)
                } catch (Throwable t) {
                    Utils.printErr(new RuntimeException("rifle auth failed, crash happen", t))
                    return
                }
                if (!pass) {
                    Utils.println("Rifle鉴权失败，确认网络是否可用，以及appId和appKey是否正确")
                }
            }
        }

        Task riflePostTask = project.task("rifleUploadSymbols") {
            doLast {
                Utils.printErr("start upload symbols")
                try {
                    // Any throwable from the upload is only logged, so a failed symbol upload does
                    // not stop assembleRelease.
                    symbolsUploader.upload(project, config)
                } catch (Throwable t) {
                    Utils.printErr(t)
                }
            }
        }

        Task errorTask = project.task("rifleTipSymbolsError") {
            doLast {
                Utils.println("不存在: %s 目录，无需执行提交符号表任务", config.symbolsDir)
            }
        }

        Task checkUploadStatusTask = project.task("rifleCheckTask") {
            doLast {
                Utils.printErr("rifleCheckTask: start check rifle info")
                boolean mappingOK = mappingUploader.checkUploading(project, config)
                // The build fails here only when the mapping check fails and
                // abortWhileUploadMappingFailed is set; the wait for symbols runs only when both
                // symbol flags are true.
                if (!mappingOK && config.abortWhileUploadMappingFailed) {
                    throw new RuntimeException("Rifle 提交mapping失败，请确认网络是否可用，以及appId和appKey是否正确")
                }
                if (config.enableSymbolsUpload && config.waitingSymbolsUpload) {
                    symbolsUploader.checkUploading()
                }
                Utils.printErr("rifleCheckTask: mapping uploaded")
            }
        }

        // 当task添加后立即会被执行
        // 为 assembleRelease 插入依赖的 task
        // --- 插入 rifle auth task（assembleRelease.dependsOn(authTask)）
        // --- 插入 upload symbols task (assembleRelease.dependsOn(riflePostTask))
        //         or print error message（如果 symbolsDir 目录不存在，会打印这个tip）
        // --- 插入 check upload status task (assembleRelease.dependsOn(checkUploadStatusTask))
        project.tasks.whenTaskAdded { Task theTask ->
            if (theTask.name == 'assembleRelease') {
                // config.enable is read when assembleRelease is added, so the value set at that
                // moment decides whether any Rifle tasks are attached.
                if (!config.enable) {
                    return
                }
                theTask.dependsOn(authTask)
                theTask.mustRunAfter(authTask)
                if (config.enableSymbolsUpload) {
                    // The symbols directory is resolved against the project directory and checked
                    // at registration time. If it is missing then, only the tip task is attached.
                    if (new File(project.getProjectDir(), config.symbolsDir).isDirectory()) {
                        theTask.dependsOn(riflePostTask)
                        theTask.mustRunAfter(riflePostTask)
                    } else {
                        theTask.dependsOn(errorTask)
                        theTask.mustRunAfter(errorTask)
                    }
                }
                theTask.dependsOn(checkUploadStatusTask)
            }
        }

    }
}
