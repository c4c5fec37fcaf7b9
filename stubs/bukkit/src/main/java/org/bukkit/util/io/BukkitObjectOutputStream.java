// Stand-in for the Bukkit API: an object stream for Bukkit objects. The stand-in's ItemStack is
// Serializable, so the plain object stream writes it as it is.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
