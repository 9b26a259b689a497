// Stand-in of the platform: kinds of join.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
