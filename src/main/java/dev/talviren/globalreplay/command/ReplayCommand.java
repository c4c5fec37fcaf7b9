/*
 * Handles the /replay subcommands and their tab completion. onCommand picks a handler by the first
 * argument; each handler checks the argument count, parses times or speeds, then acts through the
 * player's session from ReplaySessionManager, or through ReplayStorage for listing. Messages are
 * formatted with a config fetched from the supplier on every use, so a reload takes effect at
 * once. Every path returns true, so Bukkit never falls back to the usage text from plugin.yml.
 */
package dev.talviren.globalreplay.command;

import dev.talviren.globalreplay.config.ReplayConfig;
import dev.talviren.globalreplay.i18n.Messages;
import dev.talviren.globalreplay.replay.ReplaySessionManager;
import dev.talviren.globalreplay.storage.ReplayStorage;
import dev.talviren.globalreplay.util.TimeFormats;
import dev.talviren.globalreplay.util.WorldKeys;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public final class ReplayCommand implements TabExecutor {

    private final ReplaySessionManager sessions;
    private final ReplayStorage storage;
    /**
     * Held as a supplier rather than a value so that a config replaced by reload is picked up.
     */
    private final Supplier<ReplayConfig> configSupplier;
    private final Runnable reloadAction;

    public ReplayCommand(ReplaySessionManager sessions,
                         ReplayStorage storage,
                         Supplier<ReplayConfig> configSupplier,
                         Runnable reloadAction
    ) {
        this.sessions = sessions;
        this.storage = storage;
        this.configSupplier = configSupplier;
        this.reloadAction = reloadAction;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }
        // Lower-casing with Locale.ROOT makes "ENTER" and "Enter" match the same way on every
        // server locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "enter" -> enter(sender, args);
            // pause toggles the caller's session, or reports that they are not in a replay.
            case "pause" -> playerOnly(sender, player -> sessions.session(player)
                    .ifPresentOrElse(session -> session.togglePause(player),
                            () -> Messages.send(config(), player, Messages.Key.NOT_IN_REPLAY)));
            case "speed" -> speed(sender, args);
            case "goto" -> gotoTime(sender, args);
            case "focus" -> focus(sender, args);
            // exit goes straight to the session manager with no session check in this class.
            case "exit" -> playerOnly(sender, sessions::exit);
            case "list" -> list(sender, args);
            case "reload" -> reload(sender);
            // Unknown subcommands show the same help as no arguments.
            default -> {
                sendHelp(sender, label);
                yield true;
            }
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args.length includes the argument still being typed, so length 1 completes the
        // subcommand itself.
        if (args.length == 1) {
            return filter(args[0], List.of("enter", "pause", "speed", "goto", "focus", "exit", "list", "reload"));
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("enter") || args[0].equalsIgnoreCase("list"))) {
            return filter(args[1], dimensions());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("speed")) {
            return filter(args[1], List.of("0.5", "1", "2", "4"));
        }
        // The time argument of enter gets the current local time as a single unfiltered
        // suggestion, giving the expected format.
        if (args.length == 3 && args[0].equalsIgnoreCase("enter")) {
            return List.of(LocalDateTime.now().format(TimeFormats.COMMAND_TIME));
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("enter")) {
            return filter(args[3], targetSuggestions());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("goto")) {
            return List.of(LocalDateTime.now().format(TimeFormats.COMMAND_TIME));
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("focus")) {
            return filter(args[1], targetSuggestions());
        }
        // Any other position gets no suggestions.
        return Collections.emptyList();
    }

    private boolean enter(CommandSender sender, String[] args) {
        // enter needs "enter <dimension> <time>" with an optional focus name, so 3 or 4 arguments;
        // the dimension string is passed on without being checked here.
        if (args.length < 3 || args.length > 4) {
            Messages.send(config(), sender, Messages.Key.USAGE_ENTER);
            return true;
        }
        return playerOnly(sender, player -> {
            Optional<LocalDateTime> target = TimeFormats.parseCommandTime(args[2]);
            if (target.isEmpty()) {
                Messages.send(config(), player, Messages.Key.TIME_FORMAT_ENTER);
                return;
            }
            // With 4 arguments, as in "enter nether <time> Steve", the focus name is "Steve";
            // otherwise null is passed.
            String focusPlayer = args.length == 4 ? args[3] : null;
            sessions.enter(player, args[1], target.get(), focusPlayer);
        });
    }

    private boolean speed(CommandSender sender, String[] args) {
        if (args.length != 2) {
            Messages.send(config(), sender, Messages.Key.USAGE_SPEED);
            return true;
        }
        return playerOnly(sender, player -> {
            double speed;
            try {
                speed = Double.parseDouble(args[1]);
            } catch (NumberFormatException exception) {
                Messages.send(config(), player, Messages.Key.SPEED_VALUES);
                return;
            }
            // List.contains compares with Double.equals, so "2" parses to 2.0 and passes, "0.50"
            // also passes as 0.5, and "2.5" or "NaN" are rejected.
            if (!List.of(0.5D, 1.0D, 2.0D, 4.0D).contains(speed)) {
                Messages.send(config(), player, Messages.Key.SPEED_VALUES);
                return;
            }
            // The speed is validated before the session lookup, so a bad value is reported even to
            // a player who is not in a replay.
            sessions.session(player).ifPresentOrElse(
                    session -> session.setSpeed(player, speed),
                    () -> Messages.send(config(), player, Messages.Key.NOT_IN_REPLAY)
            );
        });
    }

    private boolean gotoTime(CommandSender sender, String[] args) {
        if (args.length != 2) {
            Messages.send(config(), sender, Messages.Key.USAGE_GOTO);
            return true;
        }
        return playerOnly(sender, player -> {
            Optional<LocalDateTime> target = TimeFormats.parseCommandTime(args[1]);
            if (target.isEmpty()) {
                Messages.send(config(), player, Messages.Key.TIME_FORMAT_GOTO);
                return;
            }
            sessions.session(player).ifPresentOrElse(
                    session -> session.gotoTime(player, target.get()),
                    () -> Messages.send(config(), player, Messages.Key.NOT_IN_REPLAY)
            );
        });
    }

    private boolean focus(CommandSender sender, String[] args) {
        if (args.length != 2) {
            Messages.send(config(), sender, Messages.Key.USAGE_FOCUS);
            return true;
        }
        return playerOnly(sender, player -> sessions.session(player).ifPresentOrElse(
                session -> {
                    // focus returns false when the name does not resolve, and the typed name is
                    // echoed back in the error.
                    if (!session.focus(player, args[1])) {
                        Messages.send(config(), player, Messages.Key.PLAYER_NOT_FOUND, args[1]);
                    }
                },
                () -> Messages.send(config(), player, Messages.Key.NOT_IN_REPLAY)
        ));
    }

    private boolean list(CommandSender sender, String[] args) {
        // list works from the console too: with a dimension argument only that one is listed,
        // otherwise every suggested dimension; extra arguments are ignored.
        String dimension = args.length >= 2 ? args[1] : null;
        try {
            if (dimension != null) {
                sendShardList(sender, dimension);
                return true;
            }

            List<String> dimensions = dimensions();
            if (dimensions.isEmpty()) {
                Messages.send(config(), sender, Messages.Key.NO_LOADED_DIMENSIONS);
                return true;
            }
            for (String candidate : dimensions) {
                sendShardList(sender, candidate);
            }
        } catch (IOException exception) {
            Messages.send(config(), sender, Messages.Key.LIST_FAILED);
        }
        return true;
    }

    private boolean reload(CommandSender sender) {
        // reload is the only subcommand checked against a permission in this class.
        if (!sender.hasPermission("globalreplay.admin")) {
            Messages.send(config(), sender, Messages.Key.NO_RELOAD_PERMISSION);
            return true;
        }
        reloadAction.run();
        // The confirmation uses config() after the reload has run, so it is formatted with the
        // newly loaded settings.
        Messages.send(config(), sender, Messages.Key.CONFIG_RELOADED);
        return true;
    }

    private void sendShardList(CommandSender sender, String dimension) throws IOException {
        List<String> shards = storage.listShardNames(dimension);
        if (shards.isEmpty()) {
            Messages.send(config(), sender, Messages.Key.NO_REPLAY_FILES, dimension);
            return;
        }
        Messages.send(config(), sender, Messages.Key.SHARD_HEADER, dimension);
        for (String shard : shards) {
            // Shard names are sent with inline § color codes instead of going through Messages.
            sender.sendMessage("  §7- §f" + shard);
        }
    }

    /**
     * Players get the action run with the cast Player; any other sender gets PLAYER_ONLY, and true
     * is returned either way.
     */
    private boolean playerOnly(CommandSender sender, PlayerAction action) {
        if (sender instanceof Player player) {
            action.run(player);
            return true;
        }
        Messages.send(config(), sender, Messages.Key.PLAYER_ONLY);
        return true;
    }

    private void sendHelp(CommandSender sender, String label) {
        Messages.send(config(), sender, Messages.Key.HELP_TITLE);
        // Each help line's "/replay" text is replaced with the alias actually typed, so "/rp"
        // users see "/rp enter …", and config().message then formats the line.
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_ENTER).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_PAUSE).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_SPEED).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_GOTO).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_FOCUS).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_EXIT).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_LIST).replace("/replay", "/" + label)));
        sender.sendMessage(config().message(Messages.raw(sender, Messages.Key.HELP_RELOAD).replace("/replay", "/" + label)));
    }

    private ReplayConfig config() {
        return configSupplier.get();
    }

    /**
     * Keys from loaded worlds are merged with the three fixed names, then deduplicated and sorted,
     * so a world key equal to "nether" appears once and the fixed names are always offered.
     */
    private static List<String> dimensions() {
        List<String> dimensions = new ArrayList<>();
        for (World world : Bukkit.getWorlds()) {
            dimensions.add(WorldKeys.fromWorld(world));
        }
        dimensions.addAll(Arrays.asList("overworld", "nether", "the_end"));
        return dimensions.stream().distinct().sorted().toList();
    }

    private static List<String> targetSuggestions() {
        // The self aliases come first, followed by online player names in server order, unsorted
        // and not deduplicated.
        List<String> suggestions = new ArrayList<>(List.of("me", "self", "@s"));
        suggestions.addAll(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
        return suggestions;
    }

    /**
     * Case-insensitive prefix match: "Ne" keeps "nether", and an empty prefix keeps every
     * candidate.
     */
    private static List<String> filter(String prefix, List<String> candidates) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        return candidates.stream()
                .filter(candidate -> candidate.toLowerCase(Locale.ROOT).startsWith(lowerPrefix))
                .toList();
    }

    /**
     * Lets handlers be written as lambdas that receive the sender already cast to Player.
     */
    @FunctionalInterface
    private interface PlayerAction {
        void run(Player player);
    }
}
