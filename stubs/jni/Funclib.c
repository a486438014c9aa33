/*
 * Stand-in for the TSEE platform's native client library libFunclib.so. FunclibAgent loads it
 * first; everything it calls lives in libFunclibAgent (FunclibAgent.c), so this one is empty.
 */
