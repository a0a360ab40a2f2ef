/*
 * Declares its own FileProvider subclass and adds no behaviour of its own.
 */
package org.soldator

import androidx.core.content.FileProvider

class ModZipFileProvider : FileProvider()
