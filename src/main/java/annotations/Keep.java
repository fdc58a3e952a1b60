package annotations;

/** Marks a class that code shrinking must keep (documentation only). */
public @interface Keep {
}
