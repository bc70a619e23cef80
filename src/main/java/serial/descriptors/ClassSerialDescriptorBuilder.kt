/*
 * Collects a class's element names, descriptors, annotations and optional flags in four parallel
 * lists, one index per element across all of them, plus a separate list of class-level
 * annotations.
 */
package serial.descriptors

class ClassSerialDescriptorBuilder(val serialName: String) {

    var annotations: List<Annotation> = emptyList()

    val elementNames = ArrayList<String>()
    val elementNameSet = HashSet<String>()
    val elementDescriptors = ArrayList<SerialDescriptor>()
    val elementAnnotations = ArrayList<List<Annotation>>()
    val elementOptionality = ArrayList<Boolean>()

    /**
     * Adds an element with the given [elementName] and its [descriptor], without element annotations
     * and not optional.
     */
    fun addElement(
        elementName: String,
        descriptor: SerialDescriptor,
    ) {
        // require throws IllegalArgumentException on a duplicate name before any list is touched,
        // so the four lists always stay the same length.
        require(elementNameSet.add(elementName)) { "Element with name '$elementName' is already registered in $serialName" }
        elementNames.add(elementName)
        elementDescriptors.add(descriptor)
        elementAnnotations.add(emptyList())
        elementOptionality.add(false)
    }

}
