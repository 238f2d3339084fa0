// Stand-in for the host platform's operation context, handed through to pool tasks untouched.
package kd.bos.context;

public class OperationContext {
}
