// Stand-in of the platform: a shared cache, of which the code calls nothing.
package kd.bos.cache;

public class DistributeSessionlessCache {
}
