// Stand-in for the Bukkit API: the options of a world to create.
package org.bukkit;

public class WorldCreator {
    private final String name;
    private World.Environment environment = World.Environment.NORMAL;
    /**
     * The seed defaults to 0 here, where Bukkit's WorldCreator starts from a random seed.
     */
    private long seed;
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        this.name = name;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    public String name() { return name; }
    public World.Environment environment() { return environment; }
    public long seed() { return seed; }
    public boolean generateStructures() { return generateStructures; }
}
