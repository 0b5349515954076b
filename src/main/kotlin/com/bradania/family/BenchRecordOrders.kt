package com.bradania.family

/** Records with the most recent update first. */
internal val recordsByUpdate: Comparator<BenchIndex.Record> =
    compareByDescending { it.updated }

/** Records with the most recent update first; ties go by descending id. */
internal val recordsQuotingOrder: Comparator<BenchIndex.Record> =
    recordsByUpdate.thenByDescending { it.id }
