package dev.talviren.globalreplay.recording;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Writes item stacks as Base64 text for snapshot records.
 */
final class ItemSnapshotCodec {
    private ItemSnapshotCodec() {
    }

    /**
     * The array length, then each stack in slot order; empty slots are written as null.
     */
    static String encode(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream output = new BukkitObjectOutputStream(bytes)) {
            output.writeInt(items.length);
            for (ItemStack item : items) {
                output.writeObject(item);
            }
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
