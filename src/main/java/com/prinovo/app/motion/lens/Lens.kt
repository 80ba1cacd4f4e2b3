package com.prinovo.app.motion.lens

import kotlin.reflect.KClass
import kotlin.reflect.KProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.typeOf

/**
 * A path from a root value of type R to one part of it, of type T: reads the part, or gives a
 * copy of the root with the part replaced. Paths are built from a root property step, further
 * property steps, list indexes and map entries; [type] is the type of the part.
 */
abstract class Lens<R, T>(val type: KType) {
    abstract operator fun get(root: R): T
    abstract fun set(root: R, value: T): R

    /** The part, or null when the path does not reach it (an index or key that is not there). */
    fun getOrNull(root: R): T? = try {
        get(root)
    } catch (e: IndexOutOfBoundsException) {
        null
    } catch (e: NoSuchElementException) {
        null
    }

    fun modify(root: R, f: (T) -> T): R = set(root, f(get(root)))
    fun update(root: R, f: (T) -> T): R = modify(root, f)
}

/** A copy of a data class instance with the named property changed, made with its `copy`. */
@Suppress("UNCHECKED_CAST")
internal fun <A : Any> copyWithProperty(receiver: A, name: String, value: Any?): A {
    val copy = receiver::class.memberFunctions.first { it.name == "copy" }
    val param = copy.parameters.first { it.name == name }
    return copy.callBy(mapOf(copy.instanceParameter!! to receiver, param to value)) as A
}

/** The first step: a property of the root. */
class KeyablePathRoot<R : Any, T>(val rootClass: KClass<R>, type: KType, val property: KProperty1<in R, T>) : Lens<R, T>(type) {
    override fun get(root: R): T = property.get(root)
    override fun set(root: R, value: T): R = copyWithProperty(root, property.name, value)
}

/** A property of the part that [parent] leads to. */
@Suppress("UNCHECKED_CAST")
class PropertyLens<R : Any, T>(val rootClass: KClass<R>, type: KType, val parent: Lens<R, *>, val property: KProperty1<*, T>) : Lens<R, T>(type) {
    override fun get(root: R): T = (property as KProperty1<Any?, T>).get(parent.get(root))
    override fun set(root: R, value: T): R = (parent as Lens<R, Any>).modify(root) { copyWithProperty(it, property.name, value) }
}

/** The item at [index] of the list that [parent] leads to. */
@Suppress("UNCHECKED_CAST")
class IndexLens<R : Any, T>(val rootClass: KClass<R>?, type: KType, val parent: Lens<R, out List<T>>, val index: Int) : Lens<R, T>(type) {
    override fun get(root: R): T = parent.get(root)[index]
    override fun set(root: R, value: T): R = (parent as Lens<R, List<T>>).modify(root) { it.toMutableList().apply { set(index, value) } }

    /** The root without this item. */
    fun remove(root: R): R = (parent as Lens<R, List<T>>).modify(root) { it.filterIndexed { i, _ -> i != index } }
}

/** An index step after a path whose part type is not known here. */
@Suppress("UNCHECKED_CAST")
fun <R : Any> IndexLens(rootClass: KClass<R>, type: KType, parent: Lens<R, Any?>, index: Int): IndexLens<R, Any?> =
    IndexLens(rootClass, type, parent as Lens<R, List<Any?>>, index)

/** The item at [index] of a list, as the start of a path composed with `*`. */
fun <T> IndexLens(index: Int): Lens<List<T>, T> = IndexLens<List<T>, T>(null, typeOf<Any?>(), IdentityLens(), index)

/**
 * The value under [key] of the map that [parent] leads to. Reading a missing key gives
 * [default], or throws when there is none.
 */
@Suppress("UNCHECKED_CAST")
class MapEntryLens<R : Any, K, V>(val rootClass: KClass<R>, type: KType, val parent: Lens<R, out Map<K, V>>, val key: K, val default: V? = null) : Lens<R, V>(type) {
    override fun get(root: R): V = parent.get(root)[key] ?: default ?: throw NoSuchElementException("No entry $key")
    override fun set(root: R, value: V): R = (parent as Lens<R, Map<K, V>>).modify(root) { it + (key to value) }

    /** The root without this entry. */
    fun remove(root: R): R = (parent as Lens<R, Map<K, V>>).modify(root) { it - key }
}

/** A map entry step after a path whose part type is not known here. */
@Suppress("UNCHECKED_CAST")
fun <R : Any, V> MapEntryLens(rootClass: KClass<R>, type: KType, parent: Lens<R, Any?>, key: Any?, default: V? = null): MapEntryLens<R, Any?, V> =
    MapEntryLens(rootClass, type, parent as Lens<R, Map<Any?, V>>, key, default)

private class IdentityLens<T> : Lens<T, T>(typeOf<Any?>()) {
    override fun get(root: T) = root
    override fun set(root: T, value: T) = value
}

private class ComposedLens<A, B, C>(val first: Lens<A, B>, val second: Lens<B, C>) : Lens<A, C>(second.type) {
    override fun get(root: A) = second.get(first.get(root))
    override fun set(root: A, value: C) = first.modify(root) { second.set(it, value) }
}

private class PropertyStep<A : Any, B>(val property: KProperty1<A, B>) : Lens<A, B>(property.returnType) {
    override fun get(root: A) = property.get(root)
    override fun set(root: A, value: B) = copyWithProperty(root, property.name, value)
}

operator fun <A, B, C> Lens<A, B>.times(next: Lens<B, C>): Lens<A, C> = ComposedLens(this, next)
operator fun <A, B : Any, C> Lens<A, B>.times(next: KProperty1<B, C>): Lens<A, C> = ComposedLens(this, PropertyStep(next))
operator fun <A : Any, B, C> KProperty1<A, B>.times(next: Lens<B, C>): Lens<A, C> = ComposedLens(PropertyStep(this), next)
operator fun <A : Any, B : Any, C> KProperty1<A, B>.times(next: KProperty1<B, C>): Lens<A, C> = ComposedLens(PropertyStep(this), PropertyStep(next))
