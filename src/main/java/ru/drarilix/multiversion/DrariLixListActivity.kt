/*
 * Provides a list screen whose rows come from whatever adapter callers set. listView and
 * listAdapter both go through the view binding created in onCreate, so they can be used only after
 * onCreate has run.
 */
package ru.drarilix.multiversion

import android.os.Bundle
import android.widget.ListAdapter
import android.widget.ListView
import ru.drarilix.multiversion.databinding.ListActivityBinding

/**
 * Экран-список: строки задаются адаптером [listAdapter].
 */
open class DrariLixListActivity : DrariLixMaterialActivity() {

    private lateinit var binding: ListActivityBinding

    /** Список экрана */
    val listView: ListView
        get() = binding.list

    /** Адаптер списка */
    var listAdapter: ListAdapter?
        get() = binding.list.adapter
        set(value) {
            binding.list.adapter = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ListActivityBinding.inflate(layoutInflater)
        // The list pads itself around system bars such as the status bar.
        binding.list.fitsSystemWindows = true
        setContentView(binding.root)
    }
}
