package com.qualcomm.qti.workloadclassifier;

public final class R {}
