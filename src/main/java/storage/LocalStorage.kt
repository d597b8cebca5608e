/*
 * Reads the Gson-parsed Config from configPath, or returns null when no file exists there.
 */
package storage

import com.google.gson.Gson
import config.Config
import java.io.File

class LocalStorage(private val configPath: String) {
    fun config(): Config? =
        File(configPath).takeIf { it.exists() }?.let { Gson().fromJson(it.readText(), Config::class.java) }
}
