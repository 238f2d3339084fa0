// Stand-in for the host platform's type registry: creates an instance of a class by its name
// (no-argument constructor); a class that cannot be loaded or created throws.
package kd.bos.dataentity;

public class TypesContainer {
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("type cannot be created: " + className, e);
        }
    }
}
