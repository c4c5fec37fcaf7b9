// Stand-in for the Bukkit API: an inventory holder that is a block, such as a chest.
package org.bukkit.inventory;

import org.bukkit.block.Block;

public interface BlockInventoryHolder extends InventoryHolder {
    Block getBlock();
}
