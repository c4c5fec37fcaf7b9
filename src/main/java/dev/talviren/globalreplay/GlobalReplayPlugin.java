/*
 * Bukkit entry point that loads one ReplayConfig, builds the storage, exclusion, recording,
 * replay-session and auto-delete services around it, starts them, registers the recording service
 * and a read-only replay listener for events, and binds the replay command. The command reads the
 * config through a supplier over the field and reloads through reloadGlobalReplay, which re-reads
 * the file and pushes the new config into the services that accept one. Shutdown stops sessions,
 * recording and auto-delete before storage.
 */
package dev.talviren.globalreplay;

import dev.talviren.globalreplay.cleanup.AutoDeleteService;
import dev.talviren.globalreplay.command.ReplayCommand;
import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.exclusion.ExclusionService;
import dev.talviren.globalreplay.recording.RecordingService;
import dev.talviren.globalreplay.replay.ReadOnlyReplayListener;
import dev.talviren.globalreplay.replay.ReplaySessionManager;
import dev.talviren.globalreplay.storage.ReplayStorage;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class GlobalReplayPlugin extends JavaPlugin {

    private ReplayConfig replayConfig;
    private ReplayStorage replayStorage;
    private ExclusionService exclusionService;
    private RecordingService recordingService;
    private ReplaySessionManager replaySessionManager;
    private AutoDeleteService autoDeleteService;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes the bundled config.yml when none exists, and replayConfig
        // has to be loaded before the constructors below, because they take it as an argument.
        saveDefaultConfig();
        reloadInternalConfig();

        this.replayStorage = new ReplayStorage(this);
        this.exclusionService = new ExclusionService(this, replayConfig);
        this.recordingService = new RecordingService(this, replayStorage, exclusionService);
        this.replaySessionManager = new ReplaySessionManager(this, replayStorage, replayConfig);
        this.autoDeleteService = new AutoDeleteService(this, replayStorage, replayConfig);

        // Storage is started with the config before the auto-delete and recording services begin
        // running.
        replayStorage.start(replayConfig);
        autoDeleteService.start();
        recordingService.start();

        getServer().getPluginManager().registerEvents(recordingService, this);
        getServer().getPluginManager().registerEvents(new ReadOnlyReplayListener(replaySessionManager), this);

        // The lambda reads the replayConfig field on every call, so once reloadGlobalReplay
        // replaces that field the command sees the new config without being rebuilt.
        ReplayCommand replayCommand = new ReplayCommand(
                replaySessionManager,
                replayStorage,
                () -> replayConfig,
                this::reloadGlobalReplay
        );
        PluginCommand command = getCommand("replay");
        // getCommand returns null when "replay" is not declared in plugin.yml; then the command is
        // simply left unbound.
        if (command != null) {
            command.setExecutor(replayCommand);
            command.setTabCompleter(replayCommand);
        }

        getLogger().info("GlobalReplay enabled by example-author.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onDisable can run after an onEnable that did not
        // finish, leaving some services unbuilt.
        if (replaySessionManager != null) {
            replaySessionManager.shutdown();
        }
        if (recordingService != null) {
            recordingService.stop();
        }
        if (autoDeleteService != null) {
            autoDeleteService.stop();
        }
        if (replayStorage != null) {
            replayStorage.stop();
        }
        getLogger().info("GlobalReplay disabled.");
    }

    /**
     * reloadConfig re-reads the file from disk before ReplayConfig is rebuilt from it;
     * storage.start is called again with the new config, and the recording service takes no config
     * here and is not touched.
     */
    public void reloadGlobalReplay() {
        reloadConfig();
        reloadInternalConfig();
        if (exclusionService != null) {
            exclusionService.reload(replayConfig);
        }
        if (replayStorage != null) {
            replayStorage.start(replayConfig);
        }
        if (replaySessionManager != null) {
            replaySessionManager.reload(replayConfig);
        }
        if (autoDeleteService != null) {
            autoDeleteService.reload(replayConfig);
        }
    }

    /**
     * This is the only place replayConfig is assigned, and it replaces the reference rather than
     * changing the old object.
     */
    private void reloadInternalConfig() {
        this.replayConfig = ReplayConfig.load(this);
    }
}
