// Stand-in for the FLAS runtime's evaluation context.
package org.flasck.jvm;

public interface FLEvalContext {
}
