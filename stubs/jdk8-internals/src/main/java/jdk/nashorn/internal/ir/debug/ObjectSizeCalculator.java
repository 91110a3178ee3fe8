/*
 * Stand-in for the JDK 8 internal class of this name, which JDK 17 no longer ships.
 * It gives the deep size of an object graph, computed by OpenJDK's jol-core.
 */
package jdk.nashorn.internal.ir.debug;

import org.openjdk.jol.info.GraphLayout;

public class ObjectSizeCalculator {

    public static long getObjectSize(Object obj) {
        return obj == null ? 0 : GraphLayout.parseInstance(obj).totalSize();
    }
}
