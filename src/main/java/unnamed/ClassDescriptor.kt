package unnamed

/** Describes a Java class; see [javaObjectType]. */
interface ClassDescriptor<T>

class ClassDescriptorImpl<T>(val jClass: Class<T>) : ClassDescriptor<T>
