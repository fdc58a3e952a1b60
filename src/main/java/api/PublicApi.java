package api;

/** Marks a class or member as part of the public API (documentation only). */
public @interface PublicApi {
}
