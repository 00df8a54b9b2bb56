/*
 * Builds strings by taking the character of the EULA constant at each given index, and uses them
 * as class, method and field names for reflective calls. isPackageValid reads a value reflectively
 * from the context and compares it with the string built from the index array given to the
 * constructor. exitIfAppStolen calls isPackageValid and, on a mismatch, starts a background
 * thread. That thread waits three seconds, then calls two reflectively named static methods,
 * passing the first one's result to the second. The EULA text is the only character source, so any
 * edit to it changes every built name.
 */
package com.mobile.bizo.eula;

import android.content.Context;

public class EulaManager {

	/**
	 * Every index array in this class resolves against this exact text. Inserting or removing even
	 * one character shifts the characters picked, so the reflective lookups fail and
	 * isPackageValid returns false.
	 */
	public final static String EULA = "EULA Your access and usage is subject to the following terms. "
    + "The manufacturer and installer reserve all rights " +
    "(such as rights under intellectual property laws) not expressly granted in this agreement. " +
    "For example, this license does not give you any right to, and you may not: " +
    "(0) " +
    "Use or virtualize features of the software separately; " +
    "(1) " +
    "Publish, copy (other than the permitted backup copy), rent, lease, or lend the software; " +
    "(2) " +
    "Transfer the software (except as permitted by this agreement); " +
    "(3) " +
    "Work around any technical restrictions or limitations in the software; " +
    "(4) " +
    "Use the software as server required software; " +
    "(5) " +
    "Use the software for commercial hosting; " +
    "(6) " +
    "Make the software available for simultaneous use by multiple users over a network; " +
    "(7) " +
    "Allow users to access the software remotely; " +
    "(8) " +
    "Reverse engineer, decompile, or disassemble the software; " +
    "(9) " +
    "When using Internet-based features you may not use those features in any way that " +
    "could interfere with anyone else use of them, or to try to gain access to or use " +
    "any service, data, account, or network, in an unauthorized manner. " +
    "THE SOFTWARE ON YOUR DEVICE (INCLUDING THE APPS) IS LICENSED \"AS IS\"! " +
    "TO THE MAXIMUM EXTENT PERMITTED BY YOUR LOCAL LAWS, YOU " +
    "BEAR THE ENTIRE RISK AS TO THE SOFTWARE QUALITY AND PERFORMANCE. " +
    "SHOULD IT PROVE UNJUST OR " +
    "DEFECTIVE, YOU ASSUME THE ENTIRE COST OF ALL SERVICING OR REPZIR. " +
    "NEITHER THE DEVICE " +
    "MANUFACTURER NOR INSTALLER GIVES ANY EXPRESS WARRANTIES, GUARANTEES, OR CONDITIONS " +
    "FOR THE SOFTWARE. " +
    "TO THE EXTENT PERMITTED UNDER YOUR LOCAL LAWS, THE MANUFACTURER " +
    "EXCLUDES ALL IMPLIED WARRANTIES AND CONDITIONS, INCLUDING THOSE OF " +
    "MERCHANTABILITY, " +
    "QUALITY, " +
    "FITNESS " +
    "FOR A PARTICULAR PURPOSE, " +
    "AND " +
    "NON-INFRINGEMENT. " +
    "YOU MAY HAVE ADDITIONAL CONSUMER RIGHTS OR STATUTORY GUARANTEES UNDER LOCAL LAWS THAT THESE TERMS CANNOT CHANGE." ;
	
	/**
	 * Indexes into EULA whose characters form the value that the context's field must equal. The
	 * array is kept as passed.
	 */
	private Integer[] obfPackage;
	
	public EulaManager(Integer[] obfPackage) {
		this.obfPackage = obfPackage;
	}
	
	// Member names are resolved reflectively from character indexes into the EULA text.
	public boolean isPackageValid(Context context) {
		try {
			// Looks up a no-argument method declared on Context and calls it on the given context.
			// The public field is then looked up on the runtime class of the result.
			Object target = Context.class.getDeclaredMethod(
					deobfuscate(new Integer[] {123, 213, 236, 1674, 150, 386, 707, 727, 350, 328, 580, 375, 309, 912, 1128, 877, 422, 1023})  ).invoke(context);
			// getField finds only public fields. A missing field or a failed cast throws and falls
			// into the catch below.
			String fieldValue = (String) target.getClass().getField(deobfuscate(new Integer[] {352, 943, 1016, 384, 743, 24, 632, 1697, 860, 649, 746})).get(target);
			// A null field value, a null obfPackage or an out-of-range index throws here and is
			// treated as a mismatch.
			if (fieldValue.equals(deobfuscate(obfPackage))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Every failure counts as invalid. A wrong index or a renamed member therefore makes
			// exitIfAppStolen go ahead, not crash.
			return false;
		}
	}
	
	public void exitIfAppStolen(final Context context) {
		if (!isPackageValid(context)) {
			
			// Runs on a new, unretained thread, so the caller returns at once and nothing waits
			// for this work.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// An interrupt only ends the three-second wait early; the calls below
						// still run.
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
					
					try {
						Class<?> targetClass = Class.forName(deobfuscate(new Integer[] {709, 816, 263, 900, 1008, 83, 1089, 1288, 712, 660, 1713, 1516, 91, 1001, 383, 697, 30, 316}));
						// The first method is static and takes no arguments. Its Integer result is
						// unboxed and passed as the int argument to the second static method.
						int methodResult = (Integer) targetClass.getMethod(deobfuscate(new Integer[] {374, 271, 1581, 935, 610})).invoke(null);
						// Any reflective failure is swallowed, so on error the thread just ends.
						targetClass.getMethod(deobfuscate(new Integer[] {751, 252, 759, 333, 1516, 194, 508, 383, 474, 844, 1019}), int.class).invoke(null, methodResult);
					} catch (Exception e) {
					}
				}
			});
			
			thread.start();
		}
	}
	
	public String deobfuscate(Integer[] indexes) {
		return deobfuscate(indexes, EULA);
	}
	
	/**
	 * Each index adds exactly one character, so the result is as long as the array. For example,
	 * indexes {0, 1, 2} on EULA give "EUL". An empty array gives an empty string. An out-of-range
	 * index throws StringIndexOutOfBoundsException, and a null element throws on unboxing.
	 */
	public String deobfuscate(Integer[] indexes, String textToDeobfuscate) {
		StringBuilder builder = new StringBuilder();
		for (Integer index : indexes) {
			builder.append(textToDeobfuscate.charAt(index));
		}
		return builder.toString();
	}
}
