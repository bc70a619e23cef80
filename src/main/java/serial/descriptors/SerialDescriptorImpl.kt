/*
 * Holds a finished class descriptor. At construction it copies the builder's element lists into
 * arrays, a name set and a name-to-index map, and all later lookups read those copies. Equality
 * compares the serial name, the type parameters and each element's serial name and kind. hashCode
 * is computed once and then cached.
 */
package serial.descriptors

import kinds.SerialKind
import suppliers.CaseSupplier
import support.DescriptorArrays
import support.DescriptorHelper

class SerialDescriptorImpl(
    override val serialName: String,
    override val kind: SerialKind,
    private val elementsCount: Int,
    typeParameters: List<SerialDescriptor>,
    builder: ClassSerialDescriptorBuilder
) : SerialDescriptor, DescriptorHelper {

    /**
     * The class annotations are the builder's list object itself, not a copy.
     */
    override val annotations: List<Annotation> = builder.annotations

    private val elementNameSet = builder.elementNames.toHashSet()

    internal val elementNames = builder.elementNames.toTypedArray()
    internal val elementDescriptors: Array<SerialDescriptor> = DescriptorArrays.toDescriptorArray(builder.elementDescriptors)

    private val elementAnnotations: Array<List<Annotation>> = builder.elementAnnotations.toTypedArray()
    
    private val elementOptionality: BooleanArray = builder.elementOptionality.toBooleanArray()
    /**
     * Maps each name to its position; addElement already rejects duplicate names.
     */
    private val indexByName = elementNames.withIndex().map { it.value to it.index }.toMap()
    val typeParameterDescriptors: Array<SerialDescriptor> = DescriptorArrays.toDescriptorArray(typeParameters)

    private val hashCodeLazy = lazy(CaseSupplier(this, 1))

    override val isNullable: Boolean get() = false

    override val isInline: Boolean get() = false

    override fun getElementNames(): Set<String> = elementNameSet

    // -3 when no element has the given name
    override fun getElementIndex(name: String): Int = indexByName[name] ?: -3
    /**
     * elementsCount is taken from the constructor, not from the builder's list sizes, and equals
     * and toString both loop up to it.
     */
    override fun getElementsCount(): Int = elementsCount
    override fun getElementName(index: Int): String = elementNames[index]

    override fun getElementDescriptor(index: Int): SerialDescriptor = elementDescriptors[index]
    override fun getElementAnnotations(index: Int): List<Annotation> = elementAnnotations[index]
    override fun isElementOptional(index: Int): Boolean = elementOptionality[index]

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SerialDescriptorImpl) return false
        if (serialName != other.serialName) return false
        if (!typeParameterDescriptors.contentEquals(other.typeParameterDescriptors)) return false
        if (elementsCount != other.getElementsCount()) return false
        // Elements match only on descriptor serialName and kind, so two descriptors that differ
        // only in element names, annotations or optionality compare equal.
        for (index in 0 until elementsCount) {
            if (elementDescriptors[index].serialName != other.getElementDescriptor(index).serialName
                || elementDescriptors[index].kind != other.getElementDescriptor(index).kind) {
                return false
            }
        }
        return true
    }

    /**
     * lazy runs CaseSupplier once on the first call and caches the value; that value is cast to
     * Number before toInt.
     */
    override fun hashCode(): Int = (hashCodeLazy.value as Number).toInt()

    override fun toString(): String {
        // Each index is formatted by DescriptorCallback case 0, so a class User with elements id
        // and name prints as "User(id: kotlin.Int, name: kotlin.String)".
        return (0 until elementsCount).map(DescriptorCallback(this, 0)).joinToString(
            ", ", "$serialName(", ")"
        
        )
    }

}
