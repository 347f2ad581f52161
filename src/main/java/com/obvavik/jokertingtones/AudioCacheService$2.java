package com.obvavik.jokertingtones;

/**
 * This is the listener for deleting a merged cache file. The delete result is ignored.
 */
final class AudioCacheService$2 implements FileDeleteTask.FileDeleteListener {

        final AudioCacheService service;
        final String path;

        AudioCacheService$2(AudioCacheService service, String path) {
            this.service = service;
            this.path = path;
        }

        @Override
        public void onDeleteFinished(boolean result) {
        }
    }
