package app.util

// Named group lookup is only available when the collection supports named groups.
@SinceKotlin("1.2")
fun MatchGroupCollection.namedGroup(name: String): MatchGroup? {
    // Throws instead of returning null when the collection lacks named-group support.
    return (this as? MatchNamedGroupCollection ?:
           throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")).get(name)
}
