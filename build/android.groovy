// Build step for the Android parts that Maven does not know: it installs the Debian tools when
// they are missing, puts each AAR's classes.jar on the class path, builds the local database
// asset from its schema, and makes R and the resource apk with aapt.
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def run = { List cmd ->
    def p = cmd.execute()
    p.waitForProcessOutput(System.out, System.err)
    if (p.exitValue() != 0) throw new RuntimeException("failed: " + cmd.join(' '))
}

def frameworkRes = project.properties['framework.res']
if (!new File('/usr/bin/aapt').exists() || !new File(frameworkRes).exists()
        || !new File('/usr/bin/unzip').exists() || !new File('/usr/bin/sqlite3').exists()) {
    run(['apt-get', 'update', '-qq'])
    run(['env', 'DEBIAN_FRONTEND=noninteractive', 'apt-get', 'install', '-y', '-qq',
         'aapt', 'android-framework-res', 'unzip', 'sqlite3'])
}

def base = project.basedir
def target = new File(project.build.directory)
def resDirs = []
project.artifacts.each { a ->
    if (a.type == 'aar') {
        def dir = new File(target, "aar/${a.groupId}.${a.artifactId}")
        if (!new File(dir, 'classes.jar').exists()) {
            dir.mkdirs()
            run(['unzip', '-qo', a.file.path, '-d', dir.path])
        }
        def res = new File(dir, 'res')
        if (res.isDirectory() && res.list().length > 0) resDirs << res.path
        def handler = new DefaultArtifactHandler('aar')
        handler.addedToClasspath = true
        a.artifactHandler = handler
        a.file = new File(dir, 'classes.jar')
    }
}

def assets = new File(target, 'assets')
assets.mkdirs()
def db = new File(assets, 'nines_package_management.sqlite')
db.delete()
run(['sqlite3', db.path, ".read ${new File(base, 'src/main/schema.sql').path}"])

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', frameworkRes, '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it] }
cmd += ['-A', assets.path,
        '--extra-packages', 'android.support.v7.appcompat:android.support.compat:android.support.mediacompat:' +
                'android.support.coordinatorlayout:android.support.constraint:cn.pedant.SweetAlert:' +
                'com.pnikosis.materialishprogress:com.github.gcacace.signaturepad',
        '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
run(cmd)
project.addCompileSourceRoot(rDir.path)
project.addCompileSourceRoot(new File(base, 'stubs').path)
