/* Stand-in for the addon host's AwdAddon: the base of an addon, handed its context before onEnable. */
package de.galvedor.api;

public abstract class AwdAddon {

    private AddonContext ctx;

    void init(AddonContext ctx) {
        this.ctx = ctx;
    }

    public AddonContext ctx() {
        return ctx;
    }

    public abstract void onEnable();

    public abstract void onDisable();
}
