/*
 * One read step for a copy loop. It fills data from the BufferedInputStream held in input (any
 * other type throws ClassCastException) and returns the byte count.
 */
package jp.co.jaldevik.japanguide.tw.ui.top

import java.io.BufferedInputStream

import kotlin.jvm.internal.Ref

class ReadChunk(
    private val count: Ref.IntRef,
    private val input: Ref.ObjectRef<*>,
    private val data: ByteArray) : () -> Int {
    override fun invoke(): Int {
        // Stores the read count in count so the caller sees it too; -1 means end of stream.
        count.element = (input.element as BufferedInputStream).read(data)
        return count.element
    }

}
