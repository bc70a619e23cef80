package app.property

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class ObservableProperty(private var value: Any?) : ReadWriteProperty<Any?, Any?> {

    // Returns the current value of the property (custom getter)
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }

    // Called before the property value is changed.
    // Should return true if newValue must be assigned to the property, otherwise return false.
    open fun beforeChange(property: KProperty<*>, oldValue: Any?, newValue: Any?): Boolean {
        return true
    }

    // Called after the property value is changed.
    open fun afterChange(property: KProperty<*>, oldValue: Any?, newValue: Any?) {}

    // Sets new value for the property (custom setter)
    override fun setValue(thisRef: Any?, property: KProperty<*>, newValue: Any?) {
        val oldValue = value
        // A false result leaves the value unchanged and skips afterChange.
        if (!beforeChange(property, oldValue, newValue)) return
        value = newValue
        // This passes the stored value, which is newValue because it was just assigned.
        afterChange(property, oldValue, value)
    }

    override fun toString(): String = "ObservableProperty(value=$value)"
}
