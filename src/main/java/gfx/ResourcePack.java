package gfx;

/**
 * The resource pack that Assets.pack holds. Callers only read the field into a local before they
 * draw an image by id, and call nothing on it, so the class has no members.
 */
final public class ResourcePack {
}
