// Stand-in for the Paper server API, written for this project.
package org.bukkit.persistence;

// The type names the kind of value stored under a key
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PersistentDataType<>() {
    };
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
    };
}
