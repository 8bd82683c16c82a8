// Stand-in for the host platform: the options of a field tree of an entity (every field).
package kd.bos.metadata.treebuilder;

public class EntityFieldTreeBuildOption {
}
