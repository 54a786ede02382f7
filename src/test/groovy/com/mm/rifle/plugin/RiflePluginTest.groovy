package com.mm.rifle.plugin

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Runs Debian's gradle on stubs/sample, which loads the plugin from target/classes, against the
 * stand-in server.
 */
class RiflePluginTest {

    @Rule
    public TemporaryFolder stored = new TemporaryFolder()
    HttpServer server

    @Before
    void startServer() {
        // Port 0 lets the system choose a free port, which gradle() reads back from
        // server.address.
        server = RifleServer.start(0, "sample-app", "sample-key", stored.root)
    }

    @After
    void stopServer() {
        server.stop(0)
    }

    /** Returns the build's exit code and its output. */
    List gradle(String... properties) {
        // Each argument becomes a project property, so gradle("appKey=wrong") adds -PappKey=wrong,
        // while serverUrl always points at this test's server.
        List<String> command = ["gradle", "--offline", "--no-daemon", "--console=plain", "-p", "stubs/sample",
                "assembleRelease", "-PserverUrl=http://127.0.0.1:" + server.address.port] + properties.collect { "-P" + it }
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
        builder.environment().put("LC_ALL", "C.UTF-8")
        Process process = builder.start()
        // Reading all output before waitFor keeps the child from stalling on a full pipe.
        String output = process.inputStream.getText("UTF-8")
        return [process.waitFor(), output]
    }

    File stored(String path) {
        // Mirrors the server's layout appId/versionName/kind/name for the sample app at version
        // 1.0.
        return new File(stored.root, "sample-app/1.0/" + path)
    }

    @Test
    void releaseStoresMappingAndSymbols() {
        def (code, output) = gradle()
        assert code == 0
        assert !output.contains("Rifle鉴权失败")
        assert output.contains("rifleCheckTask: mapping uploaded")
        assert stored("mapping/mapping.txt").text == new File("stubs/sample/mapping.txt").text
        ["arm64-v8a", "armeabi-v7a"].each {
            assert stored("symbols/$it/libsample.sym").text == new File("stubs/sample/symbols/$it/libsample.sym").text
        }
    }

    @Test
    void configurationFailsOnBlankKeyAndSkipsWhenDisabled() {
        // Two spaces count as a blank key, which fails the build.
        def (code, output) = gradle("appKey=  ")
        assert code != 0
        assert output.contains("rifleConfig: appKey为空，无法提交mapping信息")

        (code, output) = gradle("enable=false")
        assert code == 0
        assert output.contains("rifle插件被禁用")
        assert !output.contains(":rifle")
        assert stored.root.list().length == 0
    }

    @Test
    void wrongKeyPrintsHintAndFailsOnlyWhenAsked() {
        def (code, output) = gradle("appKey=wrong")
        // A rejected key on its own still exits 0, and only abortWhileUploadMappingFailed turns it
        // into a failure.
        assert code == 0
        assert output.contains("Rifle鉴权失败，确认网络是否可用，以及appId和appKey是否正确")

        (code, output) = gradle("appKey=wrong", "abortWhileUploadMappingFailed=true")
        assert code != 0
        assert output.contains("Execution failed for task ':rifleCheckTask'")
        assert output.contains("Rifle 提交mapping失败")
        assert stored.root.list().length == 0
    }

    @Test
    void missingSymbolsDirPrintsTip() {
        def (code, output) = gradle("symbolsDir=missing")
        assert code == 0
        assert output.contains("不存在: missing 目录，无需执行提交符号表任务")
        // With no symbols folder the symbols task never runs, yet the mapping is still uploaded.
        assert !output.contains(":rifleUploadSymbols")
        assert stored("mapping/mapping.txt").isFile()
        assert !stored("symbols").exists()
    }
}
