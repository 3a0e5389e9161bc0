/*
 * Application subclass that stores itself in a static reference when created and gives Coil one
 * image loader with capped memory and disk caches and crossfade turned on.
 */
package ru.belvevia.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache

/**
 * Кастомные лимиты кэша для Coil:
 * - Memory cache 20% от heap app
 * - Disk cache 128 MB в cacheDir
 */
class KratApp : Application(), ImageLoaderFactory {
    /**
     * The instance is set only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    companion object { lateinit var instance: KratApp; private set }
    override fun onCreate() {
        super.onCreate(); instance = this
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.20).build() }
            .diskCache {
                // The disk cap is 128 * 1024 * 1024 = 134,217,728 bytes, kept in an images folder
                // under cacheDir.
                DiskCache.Builder().directory(cacheDir.resolve("images"))
                    .maxSizeBytes(128L * 1024 * 1024).build()
            }
            .crossfade(true)
            .build()
    }
}
