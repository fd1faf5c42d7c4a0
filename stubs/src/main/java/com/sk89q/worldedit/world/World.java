// Stand-in for WorldEdit, written for this project.
package com.sk89q.worldedit.world;

public interface World {
}
