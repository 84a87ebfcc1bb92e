// Stand-in for Minecraft's Identifier: a "namespace:path" name, plain.
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * No check here; Minecraft's version throws on characters an id may not hold.
     */
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    /** "ns:path" or "path" (minecraft namespace); throws on characters an id may not hold. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        Identifier out = colon < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
        // Namespace and path share one check here, so a slash passes in the namespace, which
        // Minecraft's Identifier forbids.
        if (!(out.namespace + "/" + out.path).matches("[a-z0-9_.\\-/]+")) throw new IllegalArgumentException("Bad id: " + id);
        return out;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public boolean equals(Object o) { return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path); }

    @Override public int hashCode() { return toString().hashCode(); }
}
