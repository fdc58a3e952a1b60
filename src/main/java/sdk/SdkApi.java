package sdk;

/** Marks a class or member that SDK code uses and must keep (documentation only). */
public @interface SdkApi {
}
