/*
 * Delete listener that mergeCache gives FileDeleteTask for a merged cache file, holding the
 * service and that file's absolute path.
 */
package com.obvavik.jokertingtones;

final class MergedFileDeleteListener implements FileDeleteTask.FileDeleteListener {

        final AudioCacheService service;
        final String path;

        MergedFileDeleteListener(AudioCacheService service, String path) {
            this.service = service;
            this.path = path;
        }

        @Override
        public void onDeleteFinished(boolean result) {
        }
    }
