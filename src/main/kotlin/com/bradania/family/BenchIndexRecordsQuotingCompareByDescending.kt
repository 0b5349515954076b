package com.bradania.family

/** Records with the most recent update first. */
internal val recordsByUpdate: Comparator<BenchIndex.Record> =
    compareByDescending { it.updated }
