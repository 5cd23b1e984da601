package cz.telvotor.uiutils.views.simplelist

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView that lists [data][setSimpleAdapter] with one item layout and a plain holder
 * object built from each inflated row. Without a layoutManager from the layout it lists
 * vertically.
 */
class SimpleRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {

    init {
        if (layoutManager == null) layoutManager = LinearLayoutManager(context)
    }

    /**
     * The list is read on every bind, so after changing it call [notifyDataSetChanged].
     */
    fun <T, H> setSimpleAdapter(data: List<T>, @LayoutRes itemLayoutId: Int, constructHolder: (View) -> H, bindHolder: (holder: H, item: T, position: Int) -> Unit) {
        adapter = object : Adapter<Holder<H>>() {
            override fun getItemCount() = data.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false).let { Holder(it, constructHolder(it)) }
            override fun onBindViewHolder(holder: Holder<H>, position: Int) = bindHolder(holder.holder, data[position], position)
        }
    }

    /**
     * The same, with the holder as the receiver of [bind]. The bound on H only keeps the two
     * declarations apart; a lambda's parameter count picks one.
     */
    @JvmName("setSimpleAdapterWithReceiver")
    fun <T, H : Any> setSimpleAdapter(data: List<T>, @LayoutRes itemLayoutId: Int, constructHolder: (View) -> H, bind: H.(item: T, position: Int) -> Unit) =
        setSimpleAdapter(data, itemLayoutId, constructHolder, bindHolder = bind)

    fun notifyDataSetChanged() = adapter?.notifyDataSetChanged()

    private class Holder<H>(view: View, val holder: H) : ViewHolder(view)
}
